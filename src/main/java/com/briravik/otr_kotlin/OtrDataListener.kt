/*
 * Callbacks that report changes in status text, download progress, playback state, current
 * episode, position, duration and sleep timer.
 */
package com.briravik.otr_kotlin

interface OtrDataListener {
    fun onInfoTextMsgChanged(stringId: Int)
    fun onDownloadPercentageChanged(downloadPercentage: Long)
    fun onIsPlayingChanged(isPlaying: Boolean)
    fun onEpisodeChanged(episode: Episode?)
    fun onPositionChanged(position: Long)
    fun onDurationChanged(duration: Long)
    fun onSleepExpirationTimerChanged(newValue: Int)
}
