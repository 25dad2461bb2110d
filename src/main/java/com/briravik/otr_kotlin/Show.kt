/*
 * Holds a show's title, episodes and genre; mediaId joins the genre's mediaId and the title with a
 * newline.
 */
package com.briravik.otr_kotlin

class Show(val title: String, val xml: String, val imageFilename: String, val genre: Genre, val episodes: MutableList<Episode>) {
    var folder = ""
    var info = ""
    val mediaId get() = "${genre.mediaId}\n$title"
    val subtitle get() = "${episodes.size} episodes"
}
