/*
 * Holds a stable's profile, location, privacy and member and horse maps as a data class that
 * Jackson and kotlinx.serialization can both read, with companion helpers that give Firestore
 * references under the "stables" collection.
 */
package horse.schvung.equilab.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.serialization.Serializable

/**
 * Fields in incoming JSON that this class lacks are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Serializable
data class Stable(
    var id: String? = null,
    var name: String? = "",
    var note: String? = null,
    var ownerId: String? = null,
    var address: String? = null,
    var city: String? = null,
    var state: String? = null,
    var country: String? = null,
    var postalCode: String? = null,
    var privacy: String? = "public",
    var lat: Double? = null,
    var lon: Double? = null,
    val horses: HashMap<String, Boolean>? = HashMap(),
    val members: HashMap<String, Boolean>? = HashMap(),
    val type: String = "stable",
    val profilePictureURL: String? = null,

    var distanceTo: Int? = 0
) {
    /**
     * A null name prints as the text "null".
     */
    override fun toString(): String {
        return name.toString()
    }

    companion object {
        @JvmStatic fun dbRef(): CollectionReference {
            return FirebaseFirestore.getInstance().collection("stables")
        }

        /**
         * Only builds a reference under "stables"; it neither reads the document nor checks that
         * it exists.
         */
        @JvmStatic fun documentRef(stableId: String): DocumentReference {
            return dbRef().document(stableId)
        }
    }
}
