/*
 * Lists the episodes of the show held in the shared SelectionManager, one row per episode with
 * title and airdate. The row of the selected episode is drawn in the selected-item color, and the
 * download icon is dimmed when the episode's file is not stored locally. Tapping a row stores its
 * episode as the selection and passes it to MainActivity.onEpisodeSelected.
 */
package com.briravik.otr_kotlin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class EpisodesAdapter(val mainActivity: MainActivity, val selectionManager: SelectionManager) : RecyclerView.Adapter<EpisodesAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var episode: Episode? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.episode, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // There are no rows while no show is selected, and onBindViewHolder returns early in that
        // same case.
        if (selectionManager.selectedShow == null) {
            return 0
        }
        return selectionManager.selectedShow!!.episodes.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val show = selectionManager.selectedShow ?: return
        val episode = show.episodes[position]
        val titleTextView = holder.itemView.findViewById<TextView>(R.id.titleTextView)
        val subtitleTextView = holder.itemView.findViewById<TextView>(R.id.subtitleTextView)
        val downloadImageView = holder.itemView.findViewById<ImageView>(R.id.downloadImageView)
        titleTextView.text = episode.title
        subtitleTextView.text = episode.airdate
        holder.episode = episode

        var textColor = COLOR_UNSELECTED_ITEM
        if (selectionManager.selectedEpisode != null) {
            // The selection is matched by the episode's index field against the row position, so
            // the highlight is only right when index equals the episode's place in show.episodes.
            if (selectionManager.selectedEpisode!!.index == position) {
                textColor = COLOR_SELECTED_ITEM
            }
        }
        titleTextView.setTextColor(textColor)
        subtitleTextView.setTextColor(textColor)

        val localFilename = getEpisodeLocalFilename(episode)
        val context = holder.itemView.context
        // The icon's opacity shows whether the episode is already downloaded: it is opaque when
        // the file named by getEpisodeLocalFilename exists and faded otherwise.
        if (fileExists(context, localFilename)) {
            downloadImageView.setAlpha(1.0f)
        } else {
            downloadImageView.setAlpha(0.2f)
        }

        // The listener is set again on every bind, so a recycled holder acts on the episode it
        // holds now.
        holder.itemView.setOnClickListener {
            selectionManager.selectedEpisode = holder.episode
            log("selectionManager.selectedEpisode is now ${selectionManager.selectedEpisode?.title}")
            mainActivity.onEpisodeSelected(episode)
        }
    }
}
