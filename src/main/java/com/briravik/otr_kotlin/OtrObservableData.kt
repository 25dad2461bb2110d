/*
 * Holds the app's shared playback and download state and passes each change to two listener slots,
 * one for the service and one for the main activity. Each property is an observable delegate, so
 * an assignment stores the value at once. The notification is then posted to the main dispatcher
 * through GlobalScope, so listeners run later on the main thread, whatever thread made the
 * assignment. The listener fields are read when that coroutine runs, not at assignment time.
 */
package com.briravik.otr_kotlin

import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A single top-level instance, read and written by all callers.
 */
var otrObservableData = OtrObservableData()

class OtrObservableData() {

    var otrServiceListener: OtrDataListener? = null
    var mainActivityListener: OtrDataListener? = null

    // This property has no old-versus-new check, so assigning the same episode again, or null
    // twice, still notifies both listeners.
    var episode: Episode? by Delegates.observable(null) { _, _, newValue ->
        GlobalScope.launch(Dispatchers.Main) {
            log("episode changed")
            otrServiceListener?.onEpisodeChanged(newValue)
            mainActivityListener?.onEpisodeChanged(newValue)
        }
    }

    // From here on, each property posts only when the value differs from the old one. For example,
    // setting true twice in a row notifies once.
    var isPlaying: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            GlobalScope.launch(Dispatchers.Main) {
                log("isPlaying changed")
                otrServiceListener?.onIsPlayingChanged(newValue)
                mainActivityListener?.onIsPlayingChanged(newValue)
            }
        }
    }

    // For example, setting 5000 and then 5000 again posts only for the first assignment, because
    // the second sees oldValue 5000.
    var position: Long by Delegates.observable(0L) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            GlobalScope.launch(Dispatchers.Main) {
                if (oldValue != newValue) {
                    otrServiceListener?.onPositionChanged(newValue)
                    mainActivityListener?.onPositionChanged(newValue)
                }
            }
        }
    }

    var duration: Long by Delegates.observable(0L) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            GlobalScope.launch(Dispatchers.Main) {
                if (oldValue != newValue) {
                    otrServiceListener?.onDurationChanged(newValue)
                    mainActivityListener?.onDurationChanged(newValue)
                }
            }
        }
    }

    var downloadPercentage: Long by Delegates.observable(0L) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            GlobalScope.launch(Dispatchers.Main) {
                if (oldValue != newValue) {
                    otrServiceListener?.onDownloadPercentageChanged(newValue)
                    mainActivityListener?.onDownloadPercentageChanged(newValue)
                }
            }
        }
    }

    // A change to 0 launches a coroutine but notifies no one. So 0 to 7 reaches the listeners,
    // while 7 to 0, as done by reset(), does not.
    var infoTextMsg: Int by Delegates.observable(0) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            GlobalScope.launch(Dispatchers.Main) {
                if ( newValue != 0) {
                    log("infoTextMsg changed to " + infoTextMsg)
                    otrServiceListener?.onInfoTextMsgChanged(newValue)
                    mainActivityListener?.onInfoTextMsgChanged(newValue)
                }
            }
        }
    }

    var sleepTimerSeconds: Int by Delegates.observable(0) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            GlobalScope.launch(Dispatchers.Main) {
                if (oldValue != newValue) {
                    log("sleepTimerExpiration changed")
                    otrServiceListener?.onSleepExpirationTimerChanged(newValue)
                    mainActivityListener?.onSleepExpirationTimerChanged(newValue)
                }
            }
        }
    }

    // Each assignment goes through its delegate, so a reset can post several notifications.
    // downloadPercentage and sleepTimerSeconds keep their values.
    fun reset()  {
        episode = null
        isPlaying = false
        position = 0L
        duration = 0L
        infoTextMsg = 0

    }
}
