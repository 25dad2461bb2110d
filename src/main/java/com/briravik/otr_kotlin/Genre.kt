package com.briravik.otr_kotlin

class Genre(val title: String, val shows: List<Show>) {
    /**
     * The title doubles as the media id, so genre titles must be unique.
     */
    fun getMediaId(): String {
        return title
    }

    fun getSubtitle(): String {
        return "${shows.size} shows"
    }
}
