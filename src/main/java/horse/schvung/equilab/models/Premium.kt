/*
 * Serializable subscription record: status, expiry, purchase token, subscription id and
 * verification start time.
 */
package horse.schvung.equilab.models

import com.google.firebase.Timestamp
import kotlinx.serialization.Serializable

@Serializable
data class Premium(
    var status: String? = null,
    @Serializable(with = TimestampSerializer::class)
    var expirationDate: Timestamp? = null,
    var originalPurchaseToken: String? = null,
    var subscriptionId: String? = null,
    @Serializable(with = TimestampSerializer::class)
    var verificationStarted: Timestamp? = null
)
