/*
 * Groups shows under a title that also serves as its media id.
 */
package com.briravik.otr_kotlin

class Genre(val title: String, val shows: List<Show>) {
    val mediaId: String get() {
        return title
    }

    val subtitle: String get() {
        return "${shows.size} shows"
    }
}
