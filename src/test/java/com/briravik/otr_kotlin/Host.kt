package com.briravik.otr_kotlin

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import java.net.Socket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Does the host's part, as Android would: creates OtrService (startService), hands its binder to
 * MediaBrowserCompat's bind, launches MainActivity and runs the main looper.
 */
class Host {
    val application = RuntimeEnvironment.getApplication()
    lateinit var service: OtrService
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()

    fun start(): Host {
        otrObservableData = OtrObservableData()
        waitForArchive()
        val component = ComponentName(application, OtrService::class.java)
        service = Robolectric.buildService(OtrService::class.java).create().get()
        SessionRouting.service = service
        val binder = service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component))
        shadowOf(application).setComponentNameAndServiceForBindService(component, binder)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(5) { idle() }
        return this
    }

    /** Ends the activity and the service, and with them any playback loop. */
    fun stop() {
        controller.pause().stop().destroy()
        service.onDestroy()
        waitUntil(3000) { service.otrMediaPlayer.playerState != OtrMediaPlayer.OtrPlayerState.PLAYING }
    }

    /**
     * The device's part of playback, through Robolectric's media shadows: a track for the
     * episode's local file and a decoder that takes a few milliseconds a buffer.
     */
    fun deviceDecodes(episode: Episode, buffers: Int = 4000) {
        val format = MediaFormat.createAudioFormat("audio/mpeg", 22050, 1)
        format.setLong("durationUs", 120_000_000L)
        val path = getFilePath(application, getEpisodeLocalFilename(episode))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(1024 * buffers))
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(1024, 1024) { input, output ->
            Thread.sleep(5)
            output.put(input)
        })
    }

    /** The selection's list, laid out so that every row is bound. */
    fun selectionList() = activity.selectionManager.selectRecyclerView.also {
        it.measure(0, 0)
        it.layout(0, 0, 1000, 4000)
    }

    /** Lays out the selection's list and clicks its row at position. */
    fun clickRow(position: Int) {
        selectionList().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Picks an episode the way a user does: the mic, then a genre, a show and an episode. */
    fun pick(genre: Int, show: Int, episode: Int) {
        activity.micImageView.performClick()
        idle()
        clickRow(genre)
        clickRow(show)
        clickRow(episode)
        repeat(3) { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, its clock keeping pace, until the condition holds, for at most ten seconds. */
    fun waitUntil(millis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        return condition()
    }

    /** Waits for the player's state; for PLAYING, until its loop has started and reported it too. */
    fun reaches(state: OtrMediaPlayer.OtrPlayerState) = waitUntil {
        service.otrMediaPlayer.playerState == state && (state != OtrMediaPlayer.OtrPlayerState.PLAYING || otrObservableData.isPlaying)
    }

    /** Runs the main looper for half a second, for work that signals nothing when it is done. */
    fun settle() {
        waitUntil(500) { false }
    }

    /** The build starts the archive stand-in beside the tests; it may still be coming up. */
    private fun waitForArchive() {
        repeat(100) {
            try {
                Socket("127.0.0.1", 443).close()
                return
            } catch (e: Exception) {
                Thread.sleep(100)
            }
        }
    }
}
