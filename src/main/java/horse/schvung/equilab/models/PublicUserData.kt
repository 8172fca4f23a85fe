/*
 * Models a user's public profile for kotlinx serialization, with companion helpers that resolve
 * the Firestore "profiles" collection and a user's document within it.
 */
package horse.schvung.equilab.models

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.serialization.Serializable
import java.util.HashMap

@Serializable
data class PublicUserData(
    var id: String = "",
    var facebookId: String? = null,
    var lastName: String? = null,
    var firstName: String? = null,
    var picture: String? = null,
    var hasPremium: Boolean? = null,
    var liveTrackingNotification: Boolean? = null,

    var horses: HashMap<String, Boolean> = HashMap(),
    var stables: HashMap<String, Boolean> = HashMap(),
) {

    companion object {
        @JvmStatic
        fun dbRef(): CollectionReference {
            return FirebaseFirestore.getInstance().collection("profiles")
        }

        @JvmStatic
        fun documentRef(userId: String): DocumentReference {
            // The user id is used directly as the document id in "profiles".
            return dbRef().document(userId)
        }
    }

    /**
     * Null names become empty strings before trimming, so a null lastName with firstName "Ann"
     * gives "Ann", and both null give "".
     */
    val prettyName: String
        get() = "${firstName ?: ""} ${lastName ?: ""}".trim()
}
