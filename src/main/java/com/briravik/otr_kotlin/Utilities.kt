/*
 * Shared helpers: file access by name inside the app's private files directory, checks and pruning
 * of downloaded MP3s, the clock in whole seconds, dp-to-pixel conversion, debug logging, and an OK
 * dialog posted to the main thread.
 */
package com.briravik.otr_kotlin

import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

const val TAG = "OTRKotlin"

@Throws(IOException::class)
fun saveFile(context: Context, filename: String, bytes: ByteArray) {
    val f = File(context.filesDir, filename)
    f.writeBytes(bytes)
    log("saved $filename (size=${bytes.size})")
}

fun getFile(context: Context, filename: String): File {
    return File(context.filesDir, filename)
}

fun getFilePath(context: Context, filename: String): String {
    return File(context.filesDir, filename).absolutePath
}

fun fileExists(context: Context, filename: String): Boolean {
    return File(context.filesDir, filename).exists()
}

fun getFileSize(context: Context, filename: String): Int {
    return File(context.filesDir, filename).length().toInt()
}

/**
 * A missing file counts as invalid. So does one shorter than 200 bytes, or one whose last 200
 * bytes are all zero.
 */
fun isValidMp3(context: Context, filename: String): Boolean {
    if (fileExists(context, filename) && getFileSize(context, filename) >= 200) {
        RandomAccessFile(getFile(context, filename), "rws").use { file ->
            file.seek(file.length() - 200)
            for (i in 1..200) { // check for ~200 non-0 values at end of MP3
                if (file.readByte() != 0.toByte()) return true
            }
        }
    }
    return false
}

fun removeFile(context: Context, filename: String) {
    val f = File(context.filesDir, filename)
    if (f.delete()) log("deleted $filename") else log("FAILED TO DELETE $filename")
}

fun getFileLastModified(context: Context, filename: String): Long {
    val file = getFile(context, filename)
    // Seconds, to match now(); a missing file gives 0.
    return if (file.exists()) (file.lastModified() / 1000L) else 0
}

fun deleteOldMp3s(context: Context) {
    val allMp3Files = mutableListOf<File>()
    // walkBottomUp also visits subfolders, so MP3s anywhere under the files directory are
    // gathered.
    context.filesDir.walkBottomUp().forEach {
        if (it.extension == "mp3") allMp3Files.add(it)
    }
    if (allMp3Files.size > 1) allMp3Files.sortBy { it.lastModified() }
    // Sorted oldest first, so index 0 is always the oldest; with 13 files the three oldest are
    // deleted and the newest 10 kept.
    while (allMp3Files.size > 10) {
        allMp3Files[0].delete()
        allMp3Files.removeAt(0)
    }
}

fun deleteAllMp3s(context: Context) {
    context.filesDir.walkBottomUp().forEach {
        if (it.extension == "mp3") it.delete()
    }
}

fun now(): Long {
    return Calendar.getInstance().timeInMillis / 1000
}

fun convertDpToPixel(context: Context, dp: Int): Int {
    // Scales by densityDpi over the 160 dpi baseline and rounds, so 10 dp at 480 dpi gives 30 px.
    return (dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
}

// logs only in debug builds
fun log(text: String) {
    if (BuildConfig.DEBUG) Log.d(TAG, text)
}

fun showDialog(context: Context, title: Int, s: String) {
    // Posting to the main dispatcher lets callers on background threads show the dialog.
    GlobalScope.launch(Dispatchers.Main) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher_round)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(s)
        alertDialogBuilder.setPositiveButton(android.R.string.ok) { _, _ -> }
        alertDialogBuilder.show()
    }
}

fun getVisibility(show: Boolean): Int {
    // GONE rather than INVISIBLE, so hidden views take no layout space.
    return if (show) View.VISIBLE else View.GONE
}
