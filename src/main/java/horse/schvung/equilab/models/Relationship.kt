/*
 * Describes a relationship record stored in a "relationships" subcollection under the sender's
 * UserData document, keyed by the receiver's id.
 */
package horse.schvung.equilab.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference

data class Relationship(
    val status: String? = null,
    val liveTracking: Boolean = true,
    val userId: String? = null,
    val notification: String? = null,
    val requestedAt: Timestamp? = null,
) {

    companion object {
        @JvmStatic
        fun documentRef(senderId: String, receiverId: String): DocumentReference {
            // The path is directional, so swapping sender and receiver addresses a different
            // document.
            return UserData.documentRef(senderId).collection("relationships").document(receiverId)
        }
    }
}
