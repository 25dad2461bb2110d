/*
 * Lists the shows of the currently selected genre, reading both the count and each row from the
 * shared selection manager on every call. A row is drawn in the selected colour when its title
 * matches the selected show. Tapping a row selects that show, clears the selected episode and
 * switches to tab 2.
 */
package com.briravik.otr_kotlin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ShowsAdapter(val selectionManager: SelectionManager) : RecyclerView.Adapter<ShowsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var show : Show? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.show, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // No selected genre means an empty list.
        var genre: Genre = selectionManager.selectedGenre ?: return 0
        return genre.shows.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (selectionManager.selectedGenre == null) return
        val genre = selectionManager.selectedGenre as Genre
        val show = genre.shows[position]

        val titleTextView = holder.itemView.findViewById<TextView>(R.id.titleTextView)
        val subtitleTextView = holder.itemView.findViewById<TextView>(R.id.subtitleTextView)
        val showImageView = holder.itemView.findViewById<OtrImageView>(R.id.showImageView)

        titleTextView.text = show.title
        subtitleTextView.text = "${show.episodes.size} episodes"
        // The click listener reads the show from the holder, so a recycled row selects whatever
        // show it is bound to when tapped.
        holder.show = show

        var color = COLOR_UNSELECTED_ITEM
        // Matching is by title, so shows that share a title are highlighted together.
        if (selectionManager.selectedShow?.title == show.title) color = COLOR_SELECTED_ITEM
        titleTextView.setTextColor(color)
        subtitleTextView.setTextColor(color)

        showImageView.load(show.imageFilename, true, true)

        holder.itemView.setOnClickListener {
            selectionManager.selectedShow = holder.show
            selectionManager.selectedEpisode = null
            log("selectedShow is now ${selectionManager.selectedShow?.title}")
            selectionManager.selectTab(2)
        }
    }
}
