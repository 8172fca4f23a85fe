/*
 * Reads and clears per-trail location files under the app's private trails directory.
 * loadLocations decodes trails/<trailId>/locations.json as a JSON list of TrailLocation and turns
 * each entry into a LocationCustom, while clearTrails empties the whole trails tree.
 */
package app.lannetro

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import location.stride.LocationCustom
import java.io.File
import java.util.LinkedList

class TrailFileStore(
    private val context: Context
) {
    fun loadLocations(trailId: String): List<LocationCustom>? {
        val file = File(context.filesDir, "trails/$trailId/locations.json")
        // A missing file gives null, which differs from the empty list that a file holding an
        // empty JSON array gives.
        if (!file.exists()) return null

        val jsonString = file.readText()
        val trails = Json.decodeFromString<List<TrailLocation>>(jsonString)

        return trails.map {
            // Positional arguments, so their order must match the LocationCustom constructor; the
            // two nulls fill parameters that TrailLocation has no value for.
            LocationCustom(
                it.accuracy,
                it.speed,
                it.lat,
                it.lon,
                it.time,
                it.altitude,
                null,
                null,
                it.gait
            )
        }
    }

    // Walks the trails directory breadth-first and deletes every entry found.
    fun clearTrails() {
        val baseDir = File(context.filesDir, "trails")
        if (!baseDir.exists() || !baseDir.isDirectory) return

        val queue = LinkedList<File>().apply { add(baseDir) }
        val dirs = mutableListOf<File>()

        while (queue.isNotEmpty()) {
            val dir = queue.poll() ?: continue
            // listFiles returns null when the entry cannot be listed, and that entry is then
            // skipped.
            dir.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    queue.add(file)
                    // Kept in breadth-first order, parents before children; baseDir itself is
                    // never added, so it is not deleted.
                    dirs.add(file)
                } else {
                    file.delete()
                }
            }
        }
        // Subdirectories are removed deepest first, once their contents are gone.
        dirs.asReversed().forEach { it.delete() }
    }
}
