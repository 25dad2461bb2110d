/*
 * Drives MainActivity's selection screen, settings and back navigation through a started Host. The
 * selection's tabs hold genres, shows, episodes and, at index 3, recent shows. rows() lays out the
 * list so every row is bound, then reads each row's title and colour. Settings are checked on
 * screen and in stored values, and back must close the selection, then settings, then finish the
 * activity.
 */
package com.briravik.otr_kotlin

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    val host = Host()
    val activity get() = host.activity
    val selection get() = activity.selectionManager

    @After
    fun stop() = host.stop()

    fun tab(index: Int) {
        // Selects the tab directly, then runs the looper so the list is rebound.
        selection.selectTabLayout.getTabAt(index)!!.select()
        host.idle()
    }

    /** The title and its colour of each row of the selection's list. */
    fun rows(): List<Pair<String, Int>> {
        val list = host.selectionList()
        return (0 until list.adapter!!.itemCount).map {
            val title = list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.titleTextView)
            title.text.toString() to title.currentTextColor
        }
    }

    @Test
    fun browseGenresShowsEpisodesAndRecent() {
        host.start()
        // Playing these two in order makes the recent tab list Lights Out before Frontier Trail.
        updateCurrentEpisodes(host.application, genres[0].shows[1].episodes[1])
        updateCurrentEpisodes(host.application, genres[1].shows[0].episodes[0])
        activity.micImageView.performClick()
        host.idle()
        tab(1)
        assertEquals(activity.getString(R.string.need_genre), selection.selectTextView.text.toString())
        // With no genre chosen, the shows tab shows a prompt and has no rows.
        assertEquals(0, rows().size)

        tab(0)
        // Clicking a genre moves to the shows tab and titles it with the genre.
        host.clickRow(1)
        assertEquals(1, selection.selectTabLayout.selectedTabPosition)
        assertEquals("Mystery", selection.selectTextView.text.toString())
        assertEquals(listOf("Lights Out", "Night Caller", "Midnight Case"), rows().map { it.first })
        host.clickRow(2)
        assertEquals(2, selection.selectTabLayout.selectedTabPosition)
        assertEquals("Midnight Case", selection.selectTextView.text.toString())
        assertEquals(listOf("The Locked Room", "Fog on the Pier"), rows().map { it.first })
        tab(0)
        // Going back to an earlier tab shows the earlier choice in the selected colour: Mystery at
        // row 1, then Midnight Case at row 2.
        assertEquals(listOf(COLOR_UNSELECTED_ITEM, COLOR_SELECTED_ITEM), rows().map { it.second })
        tab(1)
        assertEquals(listOf(COLOR_UNSELECTED_ITEM, COLOR_UNSELECTED_ITEM, COLOR_SELECTED_ITEM), rows().map { it.second })

        tab(3)
        assertEquals(listOf("Lights Out", "Frontier Trail"), rows().map { it.first })
        // A recent show jumps straight to its episodes tab, with its last played episode, index 1,
        // marked.
        host.clickRow(1)
        assertEquals(2, selection.selectTabLayout.selectedTabPosition)
        assertEquals("Frontier Trail", selection.selectTextView.text.toString())
        assertEquals(listOf(COLOR_UNSELECTED_ITEM, COLOR_SELECTED_ITEM), rows().map { it.second })
    }

    @Test
    fun settingsShowAndStoreTheirValues() {
        // Stored before start so the settings screen shows them when opened; 1800 seconds reads as
        // 30 minutes.
        setContinousPlay(host.application, true)
        setSleepTimerSeconds(host.application, 1800)
        host.start()
        activity.toolbarSettingsImageView.performClick()
        val settings = activity.settingsScreen
        assertEquals(View.VISIBLE, activity.settingsLayout.visibility)
        assertTrue(settings.continuousPlaySwitch.isChecked)
        assertFalse(settings.downloadThenPlaySwitch.isChecked)
        assertEquals("30 minutes", settings.sleepTimerTextView.text.toString())
        assertTrue(settings.aboutTextView.text.contains("Version 6.1.1"))

        settings.continuousPlaySwitch.performClick()
        settings.downloadThenPlaySwitch.performClick()
        assertFalse(getContinousPlay(host.application))
        assertTrue(getDownloadThenPlay(host.application))

        val slider = settings.sleepSeekBar
        val listener = shadowOf(slider).onSeekBarChangeListener
        // A running timer value is set first, so the test can see it replaced by the new length.
        otrObservableData.sleepTimerSeconds = 100
        // Slider position 4 maps to 3600 seconds, stored once the drag stops.
        slider.progress = 4
        listener.onStopTrackingTouch(slider)
        assertEquals("60 minutes", settings.sleepTimerTextView.text.toString())
        assertEquals(3600, getSleepTimerSeconds(host.application))
        assertEquals(3600, otrObservableData.sleepTimerSeconds)
        // With the timer not running, position 0 disables the timer and stores 0.
        otrObservableData.sleepTimerSeconds = 0
        slider.progress = 0
        listener.onStopTrackingTouch(slider)
        assertEquals(activity.getString(R.string.disabled), settings.sleepTimerTextView.text.toString())
        assertEquals(0, getSleepTimerSeconds(host.application))

        settings.privacyPolicyButton.performClick()
        // The privacy policy opens through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun backClosesTheSelectionThenSettingsThenLeaves() {
        host.start()
        activity.toolbarSettingsImageView.performClick()
        activity.micImageView.performClick()
        host.idle()
        // Navigating up closes the selection, returns true and leaves settings open underneath.
        assertTrue(activity.onSupportNavigateUp())
        assertEquals(View.GONE, activity.selectLayout.visibility)
        assertEquals(View.VISIBLE, activity.settingsLayout.visibility)
        // The first back closes settings; the second, with nothing open, finishes the activity.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.settingsLayout.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
