/*
 * Fills a caller-supplied map from a Firestore horse snapshot and resumes a suspended coroutine
 * with it.
 */
package horse.schvung.equilab.react

import com.facebook.react.bridge.WritableMap
import horse.schvung.equilab.models.Horse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Maps the fields of a horse snapshot into [map] and resumes the
 * suspending continuation with it.
 */
internal class HorseSnapshotListener(
    private val map: WritableMap,
    private val continuation: Continuation<WritableMap>,
) : (com.google.firebase.firestore.DocumentSnapshot) -> Unit {
    override fun invoke(snapshot: com.google.firebase.firestore.DocumentSnapshot) {
        val horse: Horse? = snapshot.toObject(Horse::class.java)
        // If the snapshot cannot be converted to a Horse, the map is resumed unchanged, with
        // whatever it already held.
        if (horse != null) {
            map.putString("id", horse.id)
            // A missing picture becomes an empty string.
            map.putString("picture", horse.picture ?: "")
            map.putString("name", horse.name)
            map.putString("category", horse.category)
        }
        continuation.resume(map)
    }
}
