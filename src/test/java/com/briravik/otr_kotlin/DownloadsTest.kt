/*
 * Runs downloads against the archive's files and checks what lands in filesDir. It covers artwork
 * for the rows and the background, and an episode's MP3 byte for byte with its progress, info text
 * and notification. It also checks that download-then-play waits for the whole file and that a
 * failed download leaves no file behind. Tests that change an archive file restore it in a finally
 * block.
 */
package com.briravik.otr_kotlin

import android.app.Notification
import android.graphics.drawable.BitmapDrawable
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    val archive = File(System.getProperty("archive.dir"), "OldTimeRadio/Downloads")
    val host = Host()
    /**
     * A getter, because host.service is only set once host.start has run.
     */
    val player get() = host.service.otrMediaPlayer

    @After
    fun stop() = host.stop()

    @Test
    fun artworkIsDownloadedForTheRowsAndTheBackground() {
        setLatestImageFilename(host.application, "dusty.png")
        host.start()
        host.activity.micImageView.performClick()
        host.clickRow(0)
        val row = host.activity.selectionManager.selectRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView
        for (imageView in listOf(row.findViewById<OtrImageView>(R.id.showImageView), host.activity.backgroundImageView)) {
            val image = imageView.imageFilename!!
            // Waits for a decoded bitmap, then compares the saved file with the archive's copy
            // byte for byte.
            assertTrue(host.waitUntil { imageView.drawable is BitmapDrawable })
            assertArrayEquals(File(archive, "Images/$image").readBytes(), getFile(host.application, image).readBytes())
        }

        // a view given a stored image while its missing one downloads keeps the stored one
        val background = host.activity.backgroundImageView
        // Removing the file makes the first load fetch it from the archive, while the second load
        // names a file already stored.
        removeFile(host.application, "midnight.png")
        background.load("midnight.png", false, true)
        background.load("dusty.png", false, true)
        val shown = background.drawable
        assertTrue(host.waitUntil { fileExists(host.application, "midnight.png") })
        // The download has finished, but its callback may still be queued; settle lets it run
        // before the drawable is compared by identity.
        host.settle()
        assertSame(shown, background.drawable)
    }

    @Test
    fun pickingAnEpisodeDownloadsAndPlaysIt() {
        host.start()
        // pick below takes the same three positions as this lookup: genre 1, show 0, episode 1,
        // which the assertions show is lightsout_02.mp3.
        val episode = genres[1].shows[0].episodes[1]
        // Registered before the pick, since playback opens the local path that
        // getEpisodeLocalFilename gives for this episode.
        host.deviceDecodes(episode)
        host.pick(1, 0, 1)
        assertTrue(host.waitUntil { player.playerState == OtrMediaPlayer.OtrPlayerState.PLAYING && otrObservableData.isPlaying })
        val activity = host.activity
        assertArrayEquals(File(archive, "Lightsout/lightsout_02.mp3").readBytes(),
            getFile(host.application, getEpisodeLocalFilename(episode)).readBytes())
        assertEquals(100, activity.downloadProgressBar.progress)
        // The info text joins the show title, the episode title and the airdate with newlines.
        assertEquals("Lights Out\nThe Flame\n1942-01-12", activity.infoTextView.text.toString())
        assertEquals(R.drawable.ic_pause_circle_outline_white_24dp, shadowOf(activity.playPauseImageView.drawable).createdFromResId)
        assertEquals("The Flame", getCurrentEpisodes(host.application)[0].title)
        val notification = shadowOf(host.service).lastForegroundNotification
        assertEquals("Lights Out", notification.extras.getString(Notification.EXTRA_TITLE))

        // picking a stored episode while another one downloads stops that download
        val large = File(archive, "Lightsout/lightsout_01.mp3")
        val saved = large.readBytes()
        // A 4,000,000-byte file keeps episode 0 downloading long enough for the second click to
        // interrupt it.
        large.writeBytes(ByteArray(4_000_000) { 1 })
        try {
            val partial = getEpisodeLocalFilename(genres[1].shows[0].episodes[0])
            host.clickRow(0)
            val end = System.currentTimeMillis() + 10_000
            // Polls without running the main looper, for at most ten seconds, until the partial
            // file exists.
            while (!fileExists(host.application, partial) && System.currentTimeMillis() < end) Thread.sleep(5)
            host.clickRow(1)
            // The interrupted download's partial file must be gone, and episode 1, already stored,
            // must play.
            assertTrue(host.waitUntil { !fileExists(host.application, partial) })
            assertTrue(host.reaches(OtrMediaPlayer.OtrPlayerState.PLAYING))
            assertEquals(episode, otrObservableData.episode)
        } finally {
            large.writeBytes(saved)
        }
    }

    @Test
    fun downloadThenPlayStartsOnlyWithTheWholeFile() {
        host.start()
        setDownloadThenPlay(host.application, true)
        val episode = genres[0].shows[0].episodes[0]
        host.deviceDecodes(episode)
        host.pick(0, 0, 0)
        // mediaExtractor is set once playback opens the file; by then the progress must be 100 and
        // the local file as long as the archive's.
        assertTrue(host.waitUntil { player.mediaExtractor != null })
        assertEquals(100L, otrObservableData.downloadPercentage)
        assertEquals(File(archive, "Gunsmoke/gunsmoke_01.mp3").length(), getFile(host.application, getEpisodeLocalFilename(episode)).length())
    }

    @Test
    fun aFailedDownloadRemovesThePartialFile() {
        val missing = File(archive, "Midnight/midnight_01.mp3")
        val saved = missing.readBytes()
        // With the archive's MP3 deleted, the download fails; the bytes read above restore it in
        // finally.
        missing.delete()
        try {
            host.start()
            val episode = genres[1].shows[2].episodes[0]
            host.pick(1, 2, 0)
            assertTrue(host.waitUntil { host.activity.infoTextView.text == host.activity.getString(R.string.episode_download_failed) })
            assertFalse(fileExists(host.application, getEpisodeLocalFilename(episode)))
            // A failed download also resets the progress bar and leaves the player idle.
            assertEquals(0, host.activity.downloadProgressBar.progress)
            assertEquals(OtrMediaPlayer.OtrPlayerState.IDLE, player.playerState)
        } finally {
            missing.writeBytes(saved)
        }
    }
}
