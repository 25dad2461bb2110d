/*
 * Checks storage and formatting rules without driving the screen. It covers the order and upkeep
 * of the recent list, what counts as a valid MP3, how many MP3s are kept and how times are
 * written. The catalog is loaded when each test instance is built, because the tests look up shows
 * by title.
 */
package com.briravik.otr_kotlin

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    val context = RuntimeEnvironment.getApplication()

    /**
     * genres is a single shared list and loadCatalog only adds to it, so it is cleared first or
     * the genres would appear twice.
     */
    init {
        genres.clear()
        loadCatalog(context)
    }

    @Test
    fun theRecentListHoldsOneEntryAShowNewestFirst() {
        val entries = JSONArray()
        for ((show, time) in listOf("Gunsmoke" to 5L, "Lights Out" to 9L, "Dusty Roads" to 7L)) {
            entries.put(JSONObject().put(JSON_KEY_SHOW_TITLE, show).put(JSON_KEY_EPISODE_INDEX, 1).put(JSON_KEY_LAST_ACCESS_TIME, time))
        }
        writeSetting(context, SETTING_KEY_CURRENT_EPISODES_JSON_ARRAY, entries.toString())
        // Entries come back sorted by last access time, largest first: 9, 7, then 5.
        assertEquals(listOf("Lights Out", "Dusty Roads", "Gunsmoke"), getCurrentEpisodes(context).map { it.show.title })

        val gunsmoke = getShow("Gunsmoke")
        // Updating Gunsmoke replaces its entry and moves it first, so the list still holds three
        // entries, one per show.
        updateCurrentEpisodes(context, gunsmoke.episodes[2])
        assertEquals(listOf("Renegade White", "The Flame", "The Tin Star"), getCurrentEpisodes(context).map { it.title })
        assertEquals(2, getRecentEpisodeIndex(context, gunsmoke))
        // A show with no entry gives index 0.
        assertEquals(0, getRecentEpisodeIndex(context, getShow("Midnight Case")))
    }

    @Test
    fun anMp3IsValidWhenItsEndIsNotAllZero() {
        assertFalse(isValidMp3(context, "missing.mp3"))
        saveFile(context, "zeros.mp3", ByteArray(1000))
        assertFalse(isValidMp3(context, "zeros.mp3"))
        // One non-zero byte at position 900 of 1000 is enough to pass, but a 100-byte file fails
        // even though none of its bytes is zero.
        saveFile(context, "tone.mp3", ByteArray(1000).also { it[900] = 7 })
        assertTrue(isValidMp3(context, "tone.mp3"))
        saveFile(context, "short.mp3", ByteArray(100) { 7 })
        assertFalse(isValidMp3(context, "short.mp3"))
    }

    @Test
    fun onlyTheTenNewestMp3sAreKept() {
        // Thirteen files with modification times 1,000,000 ms apart; the three oldest go, and
        // catalog.xml stays though it is oldest of all, because it is not an MP3.
        for (i in 1..13) {
            saveFile(context, "episode$i.mp3", ByteArray(10))
            getFile(context, "episode$i.mp3").setLastModified(1_000_000L * i)
        }
        saveFile(context, "catalog.xml", ByteArray(10))
        getFile(context, "catalog.xml").setLastModified(0)
        deleteOldMp3s(context)
        assertEquals(((4..13).map { "episode$it.mp3" } + "catalog.xml").toSet(), context.filesDir.list()!!.toSet())
    }

    @Test
    fun prettyTimeShowsHoursOnlyFromAnHour() {
        with(Robolectric.buildActivity(MainActivity::class.java).get()) {
            // Times are in microseconds: 125,000,000 is 2:05, and hours appear only from
            // 3,600,000,000.
            assertEquals("0:00", 0L.prettyTime())
            assertEquals("2:05", 125_000_000L.prettyTime())
            assertEquals("59:59", 3_599_000_000L.prettyTime())
            assertEquals("1:02:05", 3_725_000_000L.prettyTime())
        }
    }
}
