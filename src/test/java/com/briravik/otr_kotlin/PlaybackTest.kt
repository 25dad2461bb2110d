/*
 * Drives OtrService's player through the screen, media buttons, audio focus and a
 * MediaControllerCompat. Decoding is done by Robolectric's media shadows, and SeekingExtractor
 * records each seek. The buffers passed to deviceDecodes set how long a track lasts, since each
 * one takes the decoder a few milliseconds. @Before clears the recorded seeks and starts a fresh
 * Host, and @After stops it.
 */
package com.briravik.otr_kotlin

import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SeekingExtractor::class])
class PlaybackTest {
    val host = Host()
    val player get() = host.service.otrMediaPlayer
    /**
     * The third show of the first genre, whose episodes the tests pick by index.
     */
    val show get() = genres[0].shows[2]

    @Before
    fun start() {
        // seeks outlives a test, so it is emptied here and each test sees only its own seeks.
        SeekingExtractor.seeks.clear()
        host.start()
    }

    @After
    fun stop() = host.stop()

    fun reaches(state: OtrMediaPlayer.OtrPlayerState) = assertTrue(host.reaches(state))

    @Test
    fun continuousPlayGoesOnToTheNextEpisodeAndStopsAfterTheLast() {
        setContinousPlay(host.application, true)
        // 100-buffer tracks end quickly, so continuous play moves from episode 1 on to episode 2,
        // the last one.
        host.deviceDecodes(show.episodes[1], buffers = 100)
        host.deviceDecodes(show.episodes[2], buffers = 100)
        host.pick(0, 2, 1)
        assertTrue(host.waitUntil { otrObservableData.episode == show.episodes[2] })
        reaches(OtrMediaPlayer.OtrPlayerState.PLAYING)
        reaches(OtrMediaPlayer.OtrPlayerState.IDLE)
        // settle gives time for anything that might start after the last episode, which must not
        // happen.
        host.settle()
        assertEquals(OtrMediaPlayer.OtrPlayerState.IDLE, player.playerState)
        assertEquals(show.episodes[2], otrObservableData.episode)
    }

    @Test
    fun withoutContinuousPlayTheEpisodeGoesBackToTheStart() {
        // 300 buffers keep the episode playing long enough for the fast-forward click to land.
        host.deviceDecodes(show.episodes[0], buffers = 300)
        host.pick(0, 2, 0)
        reaches(OtrMediaPlayer.OtrPlayerState.PLAYING)
        host.activity.fastForwardImageView.performClick()
        reaches(OtrMediaPlayer.OtrPlayerState.IDLE)
        // Fast forward seeks to 30 seconds, in microseconds; when the episode ends without
        // continuous play, it seeks back to 0.
        assertEquals(listOf(30_000_000L, 0L), SeekingExtractor.seeks)
        assertEquals(show.episodes[0], otrObservableData.episode)
    }

    @Test
    fun theSleepTimerCountsDownAndPausesPlayback() {
        val activity = host.activity
        // Before a timer length is stored, a click only shows the usage snackbar.
        activity.toolbarSleepTimerImageView.performClick()
        host.idle()
        assertEquals(activity.getString(R.string.sleep_timer_usage), snackbar())

        setSleepTimerSeconds(host.application, 900)
        // With 900 seconds stored, a click starts the countdown at 15:00, and the next click turns
        // it off.
        activity.toolbarSleepTimerImageView.performClick()
        assertEquals("15:00", activity.toolbarSleepTimerTextView.text.toString())
        assertTrue(host.waitUntil { activity.toolbarSleepTimerTextView.text.toString() == "14:59" })
        activity.toolbarSleepTimerImageView.performClick()
        host.idle()
        assertEquals("Off", activity.toolbarSleepTimerTextView.text.toString())
        assertEquals(activity.getString(R.string.sleep_timer_is_off), snackbar())

        host.deviceDecodes(show.episodes[0])
        host.pick(0, 2, 0)
        reaches(OtrMediaPlayer.OtrPlayerState.PLAYING)
        // A two-second timer started during playback pauses it and leaves 0 seconds.
        setSleepTimerSeconds(host.application, 2)
        activity.toolbarSleepTimerImageView.performClick()
        reaches(OtrMediaPlayer.OtrPlayerState.PAUSED)
        assertTrue(host.waitUntil { activity.infoTextView.text == activity.getString(R.string.sleep_timer_expired) })
        assertEquals(0, otrObservableData.sleepTimerSeconds)
        assertEquals("Off", activity.toolbarSleepTimerTextView.text.toString())
    }

    fun snackbar() = host.activity.window.decorView
        .findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun audioFocusLossPausesAndGainResumes() {
        host.deviceDecodes(show.episodes[0])
        host.pick(0, 2, 0)
        reaches(OtrMediaPlayer.OtrPlayerState.PLAYING)
        val audioManager = host.application.getSystemService(AudioManager::class.java)
        // The listener from the player's last focus request; calling it acts as the system taking
        // focus away or giving it back.
        val focusListener = shadowOf(audioManager).lastAudioFocusRequest.listener
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        reaches(OtrMediaPlayer.OtrPlayerState.PAUSED)
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        reaches(OtrMediaPlayer.OtrPlayerState.PLAYING)
    }

    fun press(keyCode: Int, action: Int = KeyEvent.ACTION_DOWN) {
        // Delivers the key as the system delivers a media button, through onStartCommand with an
        // ACTION_MEDIA_BUTTON intent.
        host.service.onStartCommand(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, keyCode)), 0, 1)
        host.idle()
    }

    @Test
    fun mediaButtonsAndOtherAppsControlThePlayer() {
        val controls = MediaControllerCompat(host.application, host.service.sessionToken!!).transportControls
        show.episodes.forEach { host.deviceDecodes(it) }
        // The ID has three parts, but index 9 is past the show's episodes, so no episode is found
        // and the player stays idle.
        controls.playFromMediaId("Westerns\nDusty Roads\n9", null)
        host.settle()
        assertEquals(OtrMediaPlayer.OtrPlayerState.IDLE, player.playerState)
        controls.playFromMediaId(show.episodes[0].mediaId, null)
        reaches(OtrMediaPlayer.OtrPlayerState.PLAYING)
        assertEquals(show.episodes[0].title, getCurrentEpisode(host.application)!!.title)
        assertTrue(host.waitUntil { host.activity.infoTextView.text.contains(show.episodes[0].title) })
        val notification = shadowOf(host.service).lastForegroundNotification
        // There is no large icon while the show's artwork is missing from filesDir; after it is
        // saved below, the icon appears.
        assertEquals(5, notification.actions.size)
        assertNull(notification.getLargeIcon())

        // A key-up press leaves the state unchanged; only the key-down presses below act.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP)
        assertEquals(OtrMediaPlayer.OtrPlayerState.PLAYING, player.playerState)
        // Each press must turn PLAYING into PAUSED and any other state into PLAYING, so the four
        // keys alternate pause and play.
        for (key in listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY)) {
            val before = player.playerState
            press(key)
            reaches(if (before == OtrMediaPlayer.OtrPlayerState.PLAYING) OtrMediaPlayer.OtrPlayerState.PAUSED else OtrMediaPlayer.OtrPlayerState.PLAYING)
        }
        val forward = { controls.sendCustomAction(host.application.getString(R.string.seek_forward_15), null) }
        val back = { controls.sendCustomAction(host.application.getString(R.string.seek_back_15), null) }
        // Fast forward and the custom forward action each add 30 seconds, and rewind and the back
        // action each take 30 away: 0 to 30, 60, 30 and 0, checked in microseconds on both the
        // extractor and the player.
        for ((seek, seconds) in listOf({ press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) } to 30L, forward to 60L,
                { press(KeyEvent.KEYCODE_MEDIA_REWIND) } to 30L, back to 0L)) {
            seek()
            assertTrue(host.waitUntil { SeekingExtractor.seeks.lastOrNull() == seconds * 1_000_000 && player.currentPosition == seconds * 1_000_000 })
        }

        controls.playFromMediaId(show.episodes[1].mediaId, null)
        assertTrue(host.waitUntil { getCurrentEpisode(host.application)!!.title == show.episodes[1].title })
        reaches(OtrMediaPlayer.OtrPlayerState.PLAYING)
        // NEXT moves from episode 1 to episode 2, and PREVIOUS moves back to 1; each must reach
        // PLAYING again.
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertTrue(host.waitUntil { otrObservableData.episode == show.episodes[2] })
        reaches(OtrMediaPlayer.OtrPlayerState.PLAYING)
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertTrue(host.waitUntil { otrObservableData.episode == show.episodes[1] })
        reaches(OtrMediaPlayer.OtrPlayerState.PLAYING)
        controls.pause()
        reaches(OtrMediaPlayer.OtrPlayerState.PAUSED)
        val artwork = java.io.File(System.getProperty("archive.dir"), "OldTimeRadio/Downloads/Images/" + show.imageFilename)
        // Putting the show's artwork into filesDir lets the next foreground notification carry a
        // large icon.
        saveFile(host.application, show.imageFilename, artwork.readBytes())
        // An empty search while paused must resume playback of the current show.
        controls.playFromSearch("", null)
        reaches(OtrMediaPlayer.OtrPlayerState.PLAYING)
        assertNotNull(shadowOf(host.service).lastForegroundNotification.getLargeIcon())
        assertEquals(show.title, shadowOf(host.service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    }
}
