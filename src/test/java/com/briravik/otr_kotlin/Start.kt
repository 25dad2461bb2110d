package com.briravik.otr_kotlin

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: runs the app in its host, Robolectric, and prints what the main
 * screen shows. Its name is outside Surefire's default test names, so only -Dtest=Start runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Host().start().activity
        println("Toolbar: " + activity.supportActionBar?.title + " | sleep timer " +
            activity.findViewById<TextView>(R.id.toolbarSleepTimerTextView).text)
        println("Info text: " + activity.infoTextView.text.toString().replace("\n", " / "))
        println("Position " + activity.findViewById<TextView>(R.id.positionTextView).text +
            ", duration " + activity.findViewById<TextView>(R.id.durationTextView).text)
        println("Catalog: ${genres.size} genres: " + genres.joinToString { "${it.title} (${it.shows.size} shows)" })
    }
}
