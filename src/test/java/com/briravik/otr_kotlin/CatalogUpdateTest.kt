/*
 * Checks the daily catalog update against the archive's catalog file on disk. A changed catalog is
 * fetched, installed and announced by a dialog. A second change within the same day is ignored,
 * and a missing catalog leaves the genres and the last-update time as they were. Each test edits
 * that file, and stop writes the saved text back.
 */
package com.briravik.otr_kotlin

import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CatalogUpdateTest {
    val archiveCatalog = File(System.getProperty("archive.dir"), "OldTimeRadio/Downloads/catalog.xml")
    /**
     * Read when the test instance is built, before the test edits the file, so stop can restore it
     * for the next test.
     */
    val installed = archiveCatalog.readText()
    val host = Host()

    @After
    fun stop() {
        archiveCatalog.writeText(installed)
        host.stop()
    }

    /**
     * Closes any open screen with back, opens the selection with the mic and runs the looper, then
     * returns the genre titles held at that moment.
     */
    fun openSelection(): List<String> {
        host.activity.handleBackPressed()
        host.activity.micImageView.performClick()
        host.idle()
        return genres.map { it.title }
    }

    @Test
    fun aNewerCatalogIsInstalledOnceADay() {
        archiveCatalog.writeText(installed.replace("Mystery", "Suspense"))
        host.start()
        openSelection()
        assertTrue(host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals(host.activity.getString(R.string.catalog_updated),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(listOf("Westerns", "Suspense"), openSelection())
        host.clickRow(1)
        assertEquals("Suspense", host.activity.selectionManager.selectedGenre!!.title)

        // This change comes less than a day after the first fetch, so checkForCatalogUpdates
        // returns at once and the genres must stay as they were.
        archiveCatalog.writeText(installed.replace("Westerns", "Frontier"))
        openSelection()
        host.settle()
        assertEquals(listOf("Westerns", "Suspense"), openSelection())
    }

    @Test
    fun aFailedFetchChangesNothing() {
        archiveCatalog.delete()
        host.start()
        openSelection()
        host.settle()
        assertNull(ShadowDialog.getLatestDialog())
        // The time is saved only after every file has been fetched, so a failed fetch leaves it at
        // 0.
        assertEquals(0L, getLastCatalogUpdate(host.application))
        assertEquals(listOf("Westerns", "Mystery"), openSelection())
    }
}
