/*
 * Lists the top-level genres collection, one row per genre. Each row shows the genre's show count,
 * its total episode count, up to three show titles and an image taken from one of its shows. A tap
 * makes that genre the selection and clears the selected show and episode beneath it. It then
 * switches to tab 1.
 */
package com.briravik.otr_kotlin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class GenresAdapter(val selectionManager: SelectionManager) : RecyclerView.Adapter<GenresAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var genre: Genre? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.genre, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return genres.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows index directly into the top-level genres, so getItemCount and this lookup must see
        // the same list.
        val genre = genres[position]
        val genreTitle = genre.title

        // total episode count across all shows of the genre
        var episodeCount = 0
        genre.shows.forEach { show ->
            episodeCount += show.episodes.size
        }

        val titleTextView = holder.itemView.findViewById<TextView>(R.id.titleTextView)
        val subtitleTextView = holder.itemView.findViewById<TextView>(R.id.subtitleTextView)
        val descriptionTextView = holder.itemView.findViewById<TextView>(R.id.descriptionTextView)
        val genreImageView = holder.itemView.findViewById<OtrImageView>(R.id.genreImageView)

        titleTextView.text = genreTitle
        subtitleTextView.text = "${genre.shows.size} shows, ${episodeCount} episodes"

        var textColor = COLOR_UNSELECTED_ITEM
        // Genres are matched by title, so two genres sharing a title would both be highlighted.
        if (selectionManager.selectedGenre?.title == genreTitle) {
            textColor = COLOR_SELECTED_ITEM
        }

        // Counting whole minutes keeps the pick stable across rebinds within the same minute and
        // moves it on each minute; e.g. now() 125 with 7 shows gives 2 % 7 = 2.
        val random_show_index = (now() / 60) % genre.shows.size
        val show = genre.shows[random_show_index.toInt()]

        titleTextView.setTextColor(textColor)
        subtitleTextView.setTextColor(textColor)

        // The show's image is drawn masked to a circle and anchored to the top.
        genreImageView.load(show.imageFilename, true, true)

        holder.genre = genre

        // joinToString uses its default ", " separator. For example, shows A, B, C, D give "A, B,
        // C and more...", and the suffix is added even when there are fewer than three shows.
        descriptionTextView.text = "${genre.shows.take(3).joinToString { it.title }} and more..."

        holder.itemView.setOnClickListener {
            selectionManager.selectedGenre = holder.genre
            // The show and episode are cleared so that a selection from the previous genre does
            // not stay under the new one.
            selectionManager.selectedShow = null
            selectionManager.selectedEpisode = null
            log("selectedGenre is now ${selectionManager.selectedGenre?.title}")
            selectionManager.selectTab(1)
        }
    }
}
