/*
 * Attaches a per-image version signature to Glide requests so that a replaced image in Firebase
 * Storage is fetched again rather than served from cache. recordTimestamp stores the current time
 * for a storage path in preferences and in memory. withSignature looks that value up, checking
 * memory first, and uses it as the cache-key signature. Paths that were never recorded get no
 * signature.
 */
package horse.schvung.equilab.network

import android.annotation.SuppressLint
import android.content.Context
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.storage.StorageReference
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * An Object that handles Glide Cache versions by keeping each network resources
 * versioned so that they can be invalidated.
 */
object HandleGlideCache {

    // Keys of the glide cache versions per network image file
    private val prefs = App.app.getSharedPreferences("GlideCache", Context.MODE_PRIVATE)
    /**
     * Filled lazily from prefs and keyed by the reference's string form, so a path found in
     * preferences is read from them only once.
     */
    private val timestamps: HashMap<String, String> = HashMap()

    fun withSignature(storageReference: StorageReference?, requestOptions: RequestOptions): RequestOptions {
        storageReference ?: return requestOptions

        val timestamp = if (timestamps.containsKey(storageReference.toString())) {
            timestamps[storageReference.toString()]
        } else {
            prefs.getString(storageReference.toString(), null)?.also {
                timestamps[storageReference.toString()] = it
            }
        }

        return if (timestamp != null) {
            requestOptions.signature(
                ObjectKey(timestamp)
            )
        } else {
            requestOptions
        }
    }

    /**
     * commit writes synchronously, so the new version is on disk when this returns. Any later
     * withSignature call yields a different key, and Glide misses its old cache entry.
     */
    @SuppressLint("ApplySharedPref")
    fun recordTimestamp(storageReference: StorageReference) {
        val time = Date(Calendar.getInstance().timeInMillis).toString()
        prefs.edit().putString(storageReference.toString(), time).commit()
        timestamps[storageReference.toString()] = time
    }
}
