/*
 * Persists the player's settings in one private SharedPreferences file. Typed getters and setters
 * sit on top of overloaded readSetting/writeSetting helpers, and the overload is chosen by the
 * type of the default value; every write is committed synchronously. The file also keeps a
 * recent-play list, stored as a JSON array string of objects that hold a show title, an episode
 * index and a last access time. updateCurrentEpisodes moves the playing show to the front, or adds
 * it, and then saves the list. getCurrentEpisodesArray reloads the list sorted newest first, and
 * getCurrentEpisodes turns its entries back into Episode objects through getShow.
 */
package com.briravik.otr_kotlin

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Preference keys. Each key must be read with the same type it was written with, because the typed
 * SharedPreferences getters throw ClassCastException on a mismatch.
 */
val SETTING_KEY_LATEST_IMAGE = "SETTING_KEY_LATEST_IMAGE"
val SETTING_KEY_SLEEP_TIMER_SECONDS = "SETTING_KEY_SLEEP_TIMER_SECONDS"
val SETTING_KEY_CONTINUOUS_PLAY = "SETTING_KEY_CONTINUOUS_PLAY"
val SETTING_KEY_DOWNLOAD_THEN_PLAY = "SETTING_KEY_DOWNLOAD_THEN_PLAY"
val SETTING_KEY_CURRENT_EPISODES_JSON_ARRAY = "SETTING_KEY_CURRENT_EPISODE_JSON"
val SETTING_LAST_CATALOG_UPDATE = "SETTING_LAST_CATALOG_UPDATE"

/**
 * Field names used inside each object of the recent-episodes JSON array.
 */
val JSON_KEY_SHOW_TITLE = "showTitle"
val JSON_KEY_EPISODE_INDEX = "episodeIndex"
val JSON_KEY_LAST_ACCESS_TIME = "lastAccessTime"

fun getSleepTimerSeconds(context: Context): Int {
    // Returns 0 when the timer was never set.
    return readSetting(context, SETTING_KEY_SLEEP_TIMER_SECONDS, 0)
}

fun setSleepTimerSeconds(context: Context, newValue: Int) {
    log("setSleepTimeMinutes: " + newValue)
    writeSetting(context, SETTING_KEY_SLEEP_TIMER_SECONDS, newValue)
}

fun getContinousPlay(context: Context): Boolean {
    return readSetting(context, SETTING_KEY_CONTINUOUS_PLAY, false)
}

fun setContinousPlay(context: Context, newValue: Boolean) {
    writeSetting(context, SETTING_KEY_CONTINUOUS_PLAY, newValue)
}

fun getDownloadThenPlay(context: Context): Boolean {
    return readSetting(context, SETTING_KEY_DOWNLOAD_THEN_PLAY, false)
}

fun setDownloadThenPlay(context: Context, newValue: Boolean) {
    writeSetting(context, SETTING_KEY_DOWNLOAD_THEN_PLAY, newValue)
}


fun getLatestImageFilename(context: Context): String? {
    // Passing null selects the String? overload, the only readSetting that accepts a null default.
    // The result is null when no image name has been saved.
    return readSetting(context, SETTING_KEY_LATEST_IMAGE, null)
}

fun setLatestImageFilename(context: Context, newValue: String) {
    writeSetting(context, SETTING_KEY_LATEST_IMAGE, newValue)
}

//  last time the catalog was updated
fun getLastCatalogUpdate(context: Context): Long {
    return readSetting(context, SETTING_LAST_CATALOG_UPDATE, 0L)
}

fun setLastCatalogUpdate(context: Context, newValue: Long) {
    log("setSleepTimeMinutes: " + newValue)
    writeSetting(context, SETTING_LAST_CATALOG_UPDATE, newValue)
}

fun getPreferences(context: Context): SharedPreferences {
    // Every helper reopens this file by name, and MODE_PRIVATE keeps it to this app.
    return context.getSharedPreferences("otrPlayerPreferences", Context.MODE_PRIVATE)
}

fun readSetting(context: Context, key: String, defaultValue: String?): String?{
    return getPreferences(context).getString(key, defaultValue)
}

fun writeSetting(context: Context, key: String, value: String) {
    val prefs = getPreferences(context).edit()
    prefs.putString(key, value)
    // commit() writes to storage synchronously on the calling thread and returns whether it
    // succeeded; that result is not used here.
    prefs.commit()
}

fun readSetting(context: Context, key: String, defaultValue: Int): Int{
    // The value is fetched twice, once for the log and once to return it.
    log("getSetting: " + key + " is " + getPreferences(context).getInt(key, defaultValue))
    return getPreferences(context).getInt(key, defaultValue)
}

fun writeSetting(context: Context, key: String, value: Int) {
    val prefs = getPreferences(context).edit()
    prefs.putInt(key, value)
    prefs.commit()
    log("putSetting: " + key + " is now " + value )
}

fun readSetting(context: Context, key: String, defaultValue: Long): Long{
    log("getSetting: " + key + " is " + getPreferences(context).getLong(key, defaultValue))
    return getPreferences(context).getLong(key, defaultValue)
}

fun writeSetting(context: Context, key: String, value: Long) {
    val prefs = getPreferences(context).edit()
    prefs.putLong(key, value)
    prefs.commit()
    log("putSetting: " + key + " is now " + value )
}

fun readSetting(context: Context, key: String, defaultValue: Boolean): Boolean{
    log("getSetting: " + key + " " + getPreferences(context).getBoolean(key, defaultValue))
    return getPreferences(context).getBoolean(key, defaultValue)
}

fun writeSetting(context: Context, key: String, value: Boolean) {
    val prefs = getPreferences(context).edit()
    prefs.putBoolean(key, value)
    prefs.commit()
}

//  Returns the most recently played episode, or null if there is none...
fun getCurrentEpisode(context: Context): Episode? {
    val episodes = getCurrentEpisodes(context)
    // The list is ordered newest first, so element 0 is the most recently played.
    if(episodes.size < 1)
        return null
    else
        return episodes[0];
}

/**
 * Scans the list newest first and returns the episode index stored for the first entry whose show
 * title matches. Returns 0 when the show has no entry.
 */
fun getRecentEpisodeIndex(context: Context, show: Show): Int {
    for (episode in getCurrentEpisodes(context)) {
        if (episode.show.title == show.title) {
            return episode.index
        }
    }
    return 0
}

//  Returns an ordered list of the shows most recently played, and what episode was played...
fun getCurrentEpisodes(context: Context): List<Episode> {
    val episodes = ArrayList<Episode>()

    val currentEpisodesJSONArray = getCurrentEpisodesArray(context)
    for(currentJSONObject in currentEpisodesJSONArray){
        val showTitle = currentJSONObject.getString(JSON_KEY_SHOW_TITLE)
        val episodeIndex = currentJSONObject.getInt(JSON_KEY_EPISODE_INDEX)
        // Looks up the show by its stored title and picks the episode by its stored index. The
        // output keeps the newest-first order of the array.
        val episode = getShow( showTitle ).episodes[episodeIndex]
        episodes.add(episode)
    }
    return episodes
}

fun updateCurrentEpisodes(context: Context, playingEpisode: Episode ){

    //  Save the current episode in the recent list (move it to the top, or add it if it's new)
    val currentEpisodesArray = getCurrentEpisodesArray(context)
    var indexExisting = -1
    var counter = 0
    // Only the first entry whose show title matches is removed. So a show keeps a single entry as
    // long as every write goes through this function.
    for(currentEpisode in currentEpisodesArray) {
        if( currentEpisode.getString(JSON_KEY_SHOW_TITLE) == playingEpisode.show.title) {
            indexExisting = counter
            break
        }
        counter++
    }
    if( indexExisting >= 0 )
        currentEpisodesArray.removeAt(indexExisting )

    val newJSONObject = JSONObject()
    newJSONObject.put(JSON_KEY_SHOW_TITLE, playingEpisode.show.title)
    newJSONObject.put(JSON_KEY_EPISODE_INDEX, playingEpisode.index)
    // This timestamp is what puts the entry back at the front when the list is reloaded and sorted
    // by time.
    newJSONObject.put(JSON_KEY_LAST_ACCESS_TIME, now())

    // Index 0 holds the newest entry, which matches the order the loader rebuilds.
    currentEpisodesArray.add(0, newJSONObject  )

    //  Write the list back to the settings...
    writeSetting(context, SETTING_KEY_CURRENT_EPISODES_JSON_ARRAY, currentEpisodesArray.toString())
}

/**
 * Builds the list by insertion sort on lastAccessTime, newest first. Each stored object is
 * inserted before the first listed object that has an older time. For example, stored times 5, 9,
 * 7 give [5], then [9, 5], then [9, 7, 5]. Because the comparison is strict, an equal time goes
 * after the existing entry, so ties keep their stored order. A missing setting gives an empty
 * list.
 */
private fun getCurrentEpisodesArray(context: Context): MutableList<JSONObject>{
    //  Create an array to return...
    val currentEpisodesArray = ArrayList<JSONObject>()
    val currentEpisodesString = readSetting(context, SETTING_KEY_CURRENT_EPISODES_JSON_ARRAY, null)
    if (currentEpisodesString != null) {
        val currentEpisodesJSONArray = JSONArray(currentEpisodesString)
        // An empty stored array skips the loop and yields an empty list.
        if (currentEpisodesJSONArray.length() - 1 >= 0) {

            //  for each episode in the "episodes" JSONArray (the settings)...
            for (episodeIndexJSON in 0..(currentEpisodesJSONArray.length()-1)) {

                // Find this item's place in the mutable list...
                val episodeTimeCurrentEpisodeJSON =
                    currentEpisodesJSONArray.getJSONObject(episodeIndexJSON)
                        .getLong(JSON_KEY_LAST_ACCESS_TIME)

                //  Starting at the top of the list...
                var listIndex = 0
                while (listIndex < currentEpisodesArray.size) {
                    val episodeTimeCurrentEpisodeList =
                        currentEpisodesArray[listIndex].getLong(JSON_KEY_LAST_ACCESS_TIME)
                    //  if the episode time of the next episode on the list is older than the one in hand...
                    if (  episodeTimeCurrentEpisodeJSON > episodeTimeCurrentEpisodeList   )
                        break   //  stop looking, listIndex is the index of our current episode....
                    listIndex++
                }

                //  If we reach this spot, the listIndex is the index we should place the current JSONObject
                val jsonObjectCurrent = currentEpisodesJSONArray.getJSONObject(episodeIndexJSON)

                // listIndex equals the list size when no older entry was found, which appends the
                // object at the end.
                currentEpisodesArray.add(listIndex, jsonObjectCurrent  )
            }
        }
    }
    return currentEpisodesArray
}
