/*
 * Keeps tracked events briefly in a concurrent queue so an identical event arriving soon after can
 * be dropped; addTracked removes each entry once its pause, 100 ms by default, ends.
 */
package horse.schvung.equilab.network.segmentAnalytics

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object RecentlyTrackedHandler {
    private val recentlyTracked: ConcurrentLinkedQueue<TrackEntry> = ConcurrentLinkedQueue<TrackEntry>()

    data class TrackEntry(val id: String, val values: Map<String, Any?>?)

    fun addTracked(trackEntry: TrackEntry, pauseMillis: Long = 100) {
        CoroutineScope(Dispatchers.Default).launch {
            recentlyTracked.add(trackEntry)
            delay(pauseMillis)
            recentlyTracked.remove(trackEntry)
        }
    }

    fun isRecentDuplicate(trackEntry: TrackEntry): Boolean {
        // Every recently tracked entry is compared
        return recentlyTracked.any { recent ->
            val values = recent.values ?: emptyMap()
            // A null map counts as empty, so id "A" with null values matches id "A" with an empty
            // map.
            val newValues = trackEntry.values ?: emptyMap()
            trackEntry.id == recent.id && values == newValues
        }
    }
}
