/*
 * Drives playback through the main screen's buttons and seek bar, then checks the OtrMediaPlayer
 * inside OtrService, with SeekingExtractor recording every seek. Each test starts Host after
 * clearing the recorded seeks and stops it afterwards. The helpers poll through host.waitUntil and
 * host.reaches instead of checking once, because position and state change after a click returns.
 */
package com.briravik.otr_kotlin

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SeekingExtractor::class])
class TransportTest {
    val host = Host()
    /**
     * Getters, read through host on each use, since the service and activity exist only after
     * host.start.
     */
    val player get() = host.service.otrMediaPlayer
    val activity get() = host.activity

    @Before
    fun start() {
        // seeks is a static list shared by every test, so it is cleared to make seek counts start
        // at zero.
        SeekingExtractor.seeks.clear()
        host.start()
    }

    @After
    fun stop() = host.stop()

    /**
     * Returns null when no Snackbar is showing.
     */
    fun snackbar() = activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    fun playing(state: OtrMediaPlayer.OtrPlayerState = OtrMediaPlayer.OtrPlayerState.PLAYING) = assertTrue(host.reaches(state))

    /**
     * currentPosition is in microseconds: at(30) waits for 30_000_000.
     */
    fun at(seconds: Long) = assertTrue(host.waitUntil { player.currentPosition == seconds * 1_000_000 })

    @Test
    fun playPauseRewindFastForwardAndTheSeekBar() {
        activity.playPauseImageView.performClick()
        host.idle()
        // With no episode picked yet, play/pause only shows the ready message.
        assertEquals(activity.getString(R.string.ready), snackbar())

        val show = genres[0].shows[1]
        host.deviceDecodes(show.episodes[0])
        // Picks the episode whose decoding was just set up, matching show.episodes[0].
        host.pick(0, 1, 0)
        playing()
        activity.playPauseImageView.performClick()
        playing(OtrMediaPlayer.OtrPlayerState.PAUSED)
        activity.playPauseImageView.performClick()
        playing()

        // Each fast forward adds 30 s and each rewind takes 30 s off: 30, 60, 30, then 0.
        activity.fastForwardImageView.performClick()
        at(30)
        activity.fastForwardImageView.performClick()
        at(60)
        activity.rewindImageView.performClick()
        at(30)
        activity.rewindImageView.performClick()
        at(0)
        activity.rewindImageView.performClick()
        // A rewind at 0 still seeks, to 0, giving five seeks in all: 30, 60, 30, 0, 0 seconds.
        assertTrue(host.waitUntil { SeekingExtractor.seeks.last() == 0L && SeekingExtractor.seeks.size == 5 })

        val seekBar = activity.positionSeekBar
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        // Progress counts seconds here, so progress 100 on release means at(100), 100 s.
        seekBar.max = 120
        listener.onStartTrackingTouch(seekBar)
        seekBar.progress = 100
        listener.onStopTrackingTouch(seekBar)
        at(100)
        activity.fastForwardImageView.performClick()
        host.idle()
        // A fixed sleep, since waiting for a value that must not change can't see it change; fast
        // forward from 100 s must leave the position at 100 s.
        Thread.sleep(200)
        assertEquals(100_000_000L, player.currentPosition)
    }

    @Test
    fun nextAndPreviousChangeTheEpisode() {
        val episodes = genres[0].shows[2].episodes
        episodes.forEach { host.deviceDecodes(it) }
        host.pick(0, 2, 1)
        playing()
        activity.skipNextImageView.performClick()
        assertTrue(host.waitUntil { otrObservableData.episode == episodes[2] })
        playing()
        activity.skipBackImageView.performClick()
        assertTrue(host.waitUntil { otrObservableData.episode == episodes[1] })
        playing()
        // Skip back after 30 s restarts the current episode at 0 instead of going to the previous
        // one.
        activity.fastForwardImageView.performClick()
        at(30)
        activity.skipBackImageView.performClick()
        at(0)
        assertEquals(episodes[1], otrObservableData.episode)

        // a reset while the loop plays waits for it to end before it releases what the loop uses
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions thrown on other threads are collected instead of ending the run; the old
        // handler is restored in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            player.reset()
            host.settle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Any thread that failed during the reset shows up here.
        assertEquals(listOf<Throwable>(), crashes)
        assertEquals(OtrMediaPlayer.OtrPlayerState.IDLE, player.playerState)
    }
}
