/*
 * Fills a RecyclerView with recent episodes, one show.xml row each, and turns a tap on a row into
 * a selection. The list is fetched once, when the adapter is built, and is not reloaded
 * afterwards.
 */
package com.briravik.otr_kotlin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

// RecentsAdapter is for the show.xml layout
class RecentsAdapter(val selectionManager: SelectionManager)  : RecyclerView.Adapter<RecentsAdapter.ViewHolder>() {

    /**
     * Loaded from the context of the selection manager's recycler view.
     */
    var recentEpisodes: List<Episode>
    init {
        val context = selectionManager.selectRecyclerView.context
        recentEpisodes = getCurrentEpisodes(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.show, parent,false)
        return ViewHolder(view)
    }

    // binds the list items to a view
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val episode = recentEpisodes[position]
        holder.itemView.findViewById<TextView>(R.id.titleTextView).text = recentEpisodes[position].show.title
        holder.itemView.findViewById<TextView>(R.id.subtitleTextView).text = recentEpisodes[position].title
        holder.itemView.findViewById<OtrImageView>(R.id.showImageView).load(episode.show.imageFilename, true, true)
        // The click handler reads the episode from the holder when the row is tapped, so a
        // recycled row acts on the episode it last showed.
        holder.episode = episode

        // Sets the selected episode, its show and that show's genre together before switching tab.
        holder.itemView.setOnClickListener { _ ->
            selectionManager.selectedEpisode = holder.episode
            selectionManager.selectedShow = holder.episode?.show
            selectionManager.selectedGenre = holder.episode?.show?.genre
            log("selectedEpisode is now " + selectionManager.selectedEpisode?.title)
            selectionManager.selectTab(2)
        }
    }

    // returns the number of items to display
    override fun getItemCount(): Int {
        return recentEpisodes.size
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var episode: Episode? = null
    }
}
