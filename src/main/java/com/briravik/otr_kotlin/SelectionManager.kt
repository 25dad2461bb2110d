/*
 * Drives the selection screen: a four-tab bar whose position decides which adapter, heading text,
 * optional show image and column count the shared RecyclerView gets. The chosen genre, show and
 * episode are held here, and each adapter is handed this manager, so the same state feeds the
 * heading and the scroll position. isAppearing seeds those three fields from the playing episode,
 * or clears them, and then selects and builds a tab. After that, tab taps rebuild the list through
 * the listener set up in init.
 */
package com.briravik.otr_kotlin

import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout

val COLOR_UNSELECTED_ITEM = Color.LTGRAY
/**
 * Alpha 255 makes the selected item color fully opaque.
 */
val COLOR_SELECTED_ITEM = Color.argb(255, 247, 167, 56)

/**
 *  SelectionManager.kt
 *
 *  This layout allowes you to select one of four streaming media topics:
 *      Genres (e.g., drama, comedy, science fiction, etc.).
 *      Shows (e.g., "Lights Out", "Gunsmoke", "Little Out of Luck", etc.)
 *      Episodes (all the episodes available for the selected show.
 *      Recents (any shows you've listened to recently).
 */
class SelectionManager(val mainActivity: MainActivity ) {

    // The current selection, shared with the adapters. Null means nothing is chosen yet, so the
    // heading falls back to a prompt string and the list opens at row 0.
    var selectedGenre : Genre? = null
    var selectedShow : Show? = null
    var selectedEpisode : Episode? = null

    var selectLayout: ConstraintLayout = mainActivity.selectLayout
    // Each !! lookup throws during construction if the layout lacks that view.
    var selectTabLayout = selectLayout.findViewById<TabLayout>(R.id.selectTabLayout)!!
    var selectTextView = selectLayout.findViewById<TextView>(R.id.selectTextView)!!
    var showImageView = selectLayout.findViewById<OtrImageView>(R.id.showImageView)!!
    var selectRecyclerView = selectLayout.findViewById<RecyclerView>(R.id.selectRecyclerView)!!

    var resources = selectTabLayout.context.getResources();
    init {
        selectTabLayout.addOnTabSelectedListener( object: TabLayout.OnTabSelectedListener{

            override fun onTabSelected(tab: TabLayout.Tab) {
                log("TAB ${tab.position} SELECTED!")
                // Only a change of tab reaches here. Tapping the tab that is already selected goes
                // to onTabReselected, which does nothing.
                setupRecyclerView(tab.position)
            }
            override fun onTabReselected(tab: TabLayout.Tab) { }
            override fun onTabUnselected(tab: TabLayout.Tab) { }
        })
    }

    fun isAppearing(playingEpisode: Episode?){
        if(playingEpisode != null ) {
            selectedGenre = playingEpisode.show.genre
            selectedShow = playingEpisode.show
            selectedEpisode = playingEpisode
            // select() fires onTabSelected only when the tab actually changes. The explicit setup
            // call below is what rebuilds the list when this tab was already selected. When the
            // tab does change, the list is built twice.
            selectTab(2)    // Select episodes tab
            setupRecyclerView(2)  // Setup the recycler view
        } else {
            selectedGenre = null
            selectedShow = null
            selectedEpisode = null
            selectTab(0)    // Select genres tab
            setupRecyclerView(0)  // Setup the recycler view
        }
    }

    fun selectTab(tabIndex: Int){
        selectTabLayout.getTabAt(tabIndex)?.select()
    }

    fun setupRecyclerView(tabIndex: Int){
        var columnCount = 1
        var recyclerScrollPosition = 0

        // Uses the whole screen width from the system metrics, not the width of the view. For
        // example, 1080 px gives one column and 1440 px gives two; episodes and recents override
        // this to one.
        if (Resources.getSystem().getDisplayMetrics().widthPixels >= 1100){
            columnCount = 2
        }
        log(Resources.getSystem().getDisplayMetrics().widthPixels.toString() + "w X "
                + Resources.getSystem().getDisplayMetrics().heightPixels.toString() + "h ")

        showImageView.visibility = View.GONE

        when(tabIndex ){
            0 -> {      //  Genres
                selectRecyclerView.adapter = GenresAdapter( this )
                selectTextView.setText(resources.getText(R.string.genres))
                if(selectedGenre != null)
                    // Matches by title. A selection not found in genres gives -1, which is clamped
                    // to 0 so the list opens at the top.
                    recyclerScrollPosition = genres.indexOfFirst { it.title == selectedGenre!!.title }.coerceAtLeast(0)
            }
            1 -> {      //  Shows
                selectRecyclerView.adapter = ShowsAdapter( this )
                selectTextView.setText(selectedGenre?.title ?: resources.getText(R.string.need_genre))
                if(selectedShow != null )
                    recyclerScrollPosition = selectedShow!!.genre.shows.indexOfFirst{ it.title == selectedShow!!.title }.coerceAtLeast(0)
            }
            2 -> {      //  Episodes
                selectRecyclerView.adapter = EpisodesAdapter(mainActivity, this)
                selectTextView.setText(selectedShow?.title ?: resources.getText(R.string.need_show))
                // The episode's own index is used directly as the row to scroll to; with no
                // selected episode the list starts at 0.
                recyclerScrollPosition = selectedEpisode?.index ?: 0
                if(selectedShow != null ) {
                    showImageView.visibility = View.VISIBLE
                    showImageView.load(selectedShow!!.imageFilename,true,  true)
                }
                columnCount = 1     //  Episodes always use a single column
            }
            3 -> {      //  Recents
                selectRecyclerView.adapter = RecentsAdapter( this )
                selectTextView.setText(resources.getText(R.string.recent))
                columnCount = 1     //  Recents always use a single column
            }
        }
        selectRecyclerView.invalidate()
        // A new layout manager is set on every call, so one tab's column count never carries over
        // to another. A tabIndex outside 0..3 keeps the previous adapter and heading, but still
        // resets the columns and scrolls to 0.
        selectRecyclerView.layoutManager = GridLayoutManager(selectRecyclerView.context, columnCount)
        selectRecyclerView.scrollToPosition(recyclerScrollPosition);
    }
}
