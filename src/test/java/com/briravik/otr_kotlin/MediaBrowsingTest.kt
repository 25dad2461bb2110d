/*
 * Connects a MediaBrowserCompat to OtrService the way another app would and walks the browse tree.
 * It checks the root's two items, the genres, a genre's shows and a show's episodes, and that the
 * episodes come as a window that follows the last played one. It also checks that recent shows
 * come newest first.
 */
package com.briravik.otr_kotlin

import android.content.ComponentName
import android.support.v4.media.MediaBrowserCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaBrowsingTest {
    val host = Host()

    @After
    fun stop() = host.stop()

    @Test
    fun otherAppsBrowseRecentGenresShowsAndAWindowOfEpisodes() {
        host.start()
        val browser = MediaBrowserCompat(host.application, ComponentName(host.application, OtrService::class.java),
            MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        assertTrue(host.waitUntil { browser.isConnected })
        // Subscribes, waits for onChildrenLoaded, then unsubscribes so the next call for the same
        // parent loads afresh; returns the children's titles.
        fun children(parentId: String): List<String> {
            var items: List<MediaBrowserCompat.MediaItem>? = null
            browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
                override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
                    items = children
                }
            })
            assertTrue(host.waitUntil { items != null })
            browser.unsubscribe(parentId)
            return items!!.map { it.description.title.toString() }
        }

        assertEquals(listOf("Recent", "Genres"), children(browser.root))
        assertEquals(listOf("Westerns", "Mystery"), children("OTR_MEDIA_ID_GENRES"))
        assertEquals(listOf("Lights Out", "Night Caller", "Midnight Case"), children(genres[1].mediaId))

        val show = genres[0].shows[0]
        // Adds episodes 3 to 9, continuing the catalog's indexes 0 to 2, so the show has ten and
        // the window's edges can be seen.
        for (index in 3 until 10) show.episodes.add(Episode("Episode $index", "1953", "gunsmoke_$index.mp3", index, show))
        assertEquals(listOf("Billy the Kid", "The Hunter", "Renegade White", "Episode 3", "Episode 4", "Episode 5", "Episode 6"),
            children(show.mediaId))
        updateCurrentEpisodes(host.application, show.episodes[5])
        // After episode 5 the window starts one before it, at 4, and ends at the last episode, so
        // it holds six titles.
        assertEquals((4 until 10).map { "Episode $it" }, children(show.mediaId))
        // After episode 1 the window starts at 0 and holds seven, the same as when nothing has
        // been played.
        updateCurrentEpisodes(host.application, show.episodes[1])
        assertEquals(listOf("Billy the Kid", "The Hunter", "Renegade White", "Episode 3", "Episode 4", "Episode 5", "Episode 6"),
            children(show.mediaId))

        updateCurrentEpisodes(host.application, genres[1].shows[2].episodes[1])
        // Midnight Case was played last, so it comes before Gunsmoke.
        assertEquals(listOf("Midnight Case", "Gunsmoke"), children("OTR_MEDIA_ID_RECENT"))
        browser.disconnect()
    }
}
