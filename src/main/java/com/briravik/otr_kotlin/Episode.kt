package com.briravik.otr_kotlin

/**
 * One episode of a show; index is its position in show.episodes.
 */
class Episode(val title: String, val airdate: String, val filename: String, val index: Int, val show: Show) {
    /**
     * The show's media ID and the index are joined by a newline, so an episode's ID has three parts.
     */
    val mediaId get() = "${show.mediaId}\n$index"
    val subtitle get() = airdate
}
