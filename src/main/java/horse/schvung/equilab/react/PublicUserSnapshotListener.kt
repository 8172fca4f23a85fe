package horse.schvung.equilab.react

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import horse.schvung.equilab.models.PublicUserData
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Maps the fields of a public user DocumentSnapshot into a fresh
 * WritableMap and resumes the suspending continuation. A null snapshot
 * still resumes with an empty map.
 */
internal class PublicUserSnapshotListener(
    private val continuation: Continuation<WritableMap>,
    private val id: String,
) : (com.google.firebase.firestore.DocumentSnapshot?) -> Unit {
    override fun invoke(snapshot: com.google.firebase.firestore.DocumentSnapshot?) {
        // A new map on every call, so fields from an earlier snapshot never carry over.
        val map: WritableMap = Arguments.createMap()
        if (snapshot != null) {
            val publicUserData: PublicUserData? =
                snapshot.toObject(PublicUserData::class.java)
            if (publicUserData != null) {
                map.putString("id", id)
                map.putString("picture", publicUserData.picture ?: "")
                // Missing names become empty strings and trim drops the spare space: first "Ann"
                // with no last name gives "Ann", neither gives "".
                val fullName =
                    (publicUserData.firstName ?: "") + " " + (publicUserData.lastName ?: "")
                map.putString("name", fullName.trim())
                // An absent premium flag is sent as false.
                map.putBoolean("has_premium", publicUserData.hasPremium ?: false)
            }
        }
        continuation.resume(map)
    }
}
