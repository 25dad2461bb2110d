package com.briravik.otr_kotlin

import android.content.Context
import java.io.InputStream
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

const val CATALOG_URL = "https://radio-archive.example/OldTimeRadio/Downloads/"
const val CATALOG_FILENAME = "catalog.xml"

/**
 * The catalog: genres, their shows and the shows' episodes.
 */
val genres = mutableListOf<Genre>()

fun parseXml(input: InputStream): Document = input.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }

fun elements(nodes: NodeList): List<Element> = (0 until nodes.length).map { nodes.item(it) as Element }

/**
 * A catalog file saved by an update in filesDir is read before the bundled asset of that name.
 */
fun openCatalogFile(context: Context, filename: String): InputStream =
    if (fileExists(context, filename)) getFile(context, filename).inputStream() else context.assets.open(filename)

/**
 * Adds the catalog's genres to genres; each show's file gives its folder, info and episodes.
 */
fun loadCatalog(context: Context) {
    for (genreElement in elements(parseXml(openCatalogFile(context, CATALOG_FILENAME)).getElementsByTagName("genre"))) {
        val shows = mutableListOf<Show>()
        val genre = Genre(genreElement.getAttribute("title"), shows)
        for (showElement in elements(genreElement.getElementsByTagName("show"))) {
            val show = Show(showElement.getAttribute("title"), showElement.getAttribute("xml"), showElement.getAttribute("image"), genre, mutableListOf())
            val showDocument = parseXml(openCatalogFile(context, show.xml))
            show.folder = showDocument.documentElement.getAttribute("folder")
            show.info = showDocument.documentElement.getAttribute("info")
            for (episodeElement in elements(showDocument.getElementsByTagName("episode"))) {
                show.episodes.add(Episode(episodeElement.getAttribute("title"), episodeElement.getAttribute("airdate"),
                    episodeElement.getAttribute("filename"), show.episodes.size, show))
            }
            shows.add(show)
        }
        genres.add(genre)
    }
}

fun getShow(title: String): Show = genres.flatMap { it.shows }.first { it.title == title }

/**
 * The inverse of Episode.mediaId; null when no episode has that ID.
 */
fun getEpisodeFromMediaId(mediaId: String): Episode? {
    val words = mediaId.split("\n")
    if (words.size != 3) return null
    val show = genres.firstOrNull { it.mediaId == words[0] }?.shows?.firstOrNull { it.title == words[1] }
    return show?.episodes?.getOrNull(words[2].toIntOrNull() ?: return null)
}

/**
 * A flat name in filesDir, unique per show and episode.
 */
fun getEpisodeLocalFilename(episode: Episode): String =
    "${episode.show.xml.removeSuffix(".xml")}_${episode.index}.mp3"

/**
 * At most once a day, fetches the catalog and the shows' files from the archive in the background.
 * Files that differ from the installed ones are saved, the genres reloaded and the user told; a
 * failed fetch changes nothing.
 */
fun checkForCatalogUpdates(activity: MainActivity) {
    val context = activity.applicationContext
    if (now() - getLastCatalogUpdate(context) < 24 * 60 * 60) return
    GlobalScope.launch(Dispatchers.IO) {
        try {
            val catalog = URL(CATALOG_URL + CATALOG_FILENAME).readBytes()
            val files = mutableMapOf(CATALOG_FILENAME to catalog)
            for (showElement in elements(parseXml(catalog.inputStream()).getElementsByTagName("show"))) {
                val xml = showElement.getAttribute("xml")
                files[xml] = URL(CATALOG_URL + xml).readBytes()
            }
            setLastCatalogUpdate(context, now())
            val changed = files.filter { (filename, bytes) ->
                !bytes.contentEquals(runCatching { openCatalogFile(context, filename).use { it.readBytes() } }.getOrNull())
            }
            if (changed.isEmpty()) return@launch
            changed.forEach { (filename, bytes) -> saveFile(context, filename, bytes) }
            withContext(Dispatchers.Main) {
                genres.clear()
                loadCatalog(context)
            }
            showDialog(activity, R.string.catalog_updated_title, activity.getString(R.string.catalog_updated))
        } catch (e: Exception) {
            log(e.toString())
        }
    }
}
