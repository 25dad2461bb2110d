/*
 * One test starts the app through Host and checks the main screen: its views are visible, the
 * sleep timer reads Off, the catalog holds Westerns then Mystery, and a media controller is
 * attached. It then taps the mic, expecting the selection layout on its first tab with one row per
 * genre. Finally it checks a short genre's description and that an activity whose media browser
 * can't bind has no controller yet survives a seek bar release.
 */
package com.briravik.otr_kotlin

import android.content.ComponentName
import android.support.v4.media.session.MediaControllerCompat
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheMainScreenAndTheMicOpensTheGenres() {
        val host = Host().start()
        val activity = host.activity
        // Every view in this list must be VISIBLE at start; a view hidden by default fails here.
        for (id in listOf(R.id.otrToolbar, R.id.toolbarSleepTimerImageView, R.id.toolbarSettingsImageView, R.id.backgroundImageView,
                R.id.micImageView, R.id.playPauseImageView, R.id.infoTextView, R.id.positionSeekBar, R.id.downloadProgressBar, R.id.admobAdView)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals("Off", activity.toolbarSleepTimerTextView.text.toString())
        assertTrue(activity.findViewById<View>(R.id.admobAdView) is AdView)
        // The test depends on the catalog's order, not just its contents.
        assertEquals(listOf("Westerns", "Mystery"), genres.map { it.title })
        assertNotNull(MediaControllerCompat.getMediaController(activity))

        activity.micImageView.performClick()
        // Host.idle runs the work the click posted, so the selection layout is shown before it is
        // checked.
        host.idle()
        assertEquals(View.VISIBLE, activity.selectLayout.visibility)
        assertEquals(0, activity.selectionManager.selectTabLayout.selectedTabPosition)
        val list = host.selectionList()
        // Row count follows genres.size, so it holds however many genres the catalog has.
        assertEquals(genres.size, list.adapter!!.itemCount)
        assertEquals("Westerns", list.getChildAt(0).findViewById<TextView>(R.id.titleTextView).text.toString())

        // a genre of fewer than three shows names the shows it has
        genres.add(Genre("Duo", genres[1].shows.take(2)))
        // genres was changed directly, so the adapter is told to rebind; without this the new row
        // would not exist.
        list.adapter!!.notifyDataSetChanged()
        // Position 2 is the added genre, after Westerns at 0 and Mystery at 1.
        val duo = host.selectionList().findViewHolderForAdapterPosition(2)!!.itemView
        // Duo's two shows are Mystery's first two, which the expected description names.
        assertEquals("Lights Out, Night Caller and more...", duo.findViewById<TextView>(R.id.descriptionTextView).text.toString())

        // the position seek bar let go when the media browser could not connect seeks nothing
        shadowOf(host.application).declareComponentUnbindable(ComponentName(host.application, OtrService::class.java))
        // Built after the service was made unbindable, so this activity's media browser can't
        // connect.
        val unconnected = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(MediaControllerCompat.getMediaController(unconnected))
        // No assertion follows: the test passes only if releasing the seek bar throws nothing
        // without a controller.
        shadowOf(unconnected.positionSeekBar).onSeekBarChangeListener.onStopTrackingTouch(unconnected.positionSeekBar)
    }
}
