/*
 * Holds a user's subscription status and dates, filled in either by kotlinx.serialization or from
 * an untyped map. The map constructor starts from the defaults and copies only values of the
 * expected type, so absent or mistyped keys leave false or null. Date fields are serialized
 * through DateSerializer as formatted strings.
 */
package horse.schvung.equilab.models

import time.Clock as DateParser
import horse.schvung.equilab.models.enums.FeatureFlag
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class PremiumState(
    var hasPremium: Boolean = false,
    var eligibleForTrial: Boolean = false,
    var userProperty: String? = null,
    var androidSubscriptionId: String? = null,
    var subscriptionId: String? = null,
    @Serializable(with = DateSerializer::class)
    var expirationDate: Date? = null,
    @Serializable(with = DateSerializer::class)
    var cancellationDate: Date? = null,
    @Serializable(with = DateSerializer::class)
    var startDate: Date? = null,
    @Serializable(with = DateSerializer::class)
    var periodEndDate: Date? = null
) {
    // Reads the state from an untyped map; dates come in as strings.
    constructor(data: HashMap<*, *>) : this() {
        val expiration = data["expirationDate"] as? String
        val cancellation = data["cancellationDate"] as? String
        val start = data["startDate"] as? String

        userProperty = data["userProperty"] as? String
        // A missing key or a non-Boolean value, such as the string "true", gives false because the
        // safe cast yields null.
        hasPremium = data["hasPremium"] as? Boolean ?: false
        androidSubscriptionId = data["androidSubscriptionId"] as? String
        subscriptionId = data["subscriptionId"] as? String
        eligibleForTrial = data["eligibleForTrial"] as? Boolean ?: false
        // A date is parsed only when its key held a String; otherwise the field stays null.
        expirationDate = expiration?.let { DateParser.parse(it).toDate() }
        cancellationDate = cancellation?.let { DateParser.parse(it).toDate() }
        startDate = start?.let { DateParser.parse(it).toDate() }
    }

    val isEligibleForResubscriptionOffer: Boolean
        get() {
            // A null expiration counts as not expired, so the result is false. An expiration one
            // second in the past makes this true when the flag is on.
            val isExpired = expirationDate?.before(Date()) ?: false
            return FeatureFlag.RESUBCRIPTION_OFFER.enabled() && isExpired
        }

    object DateSerializer : KSerializer<Date> {
        /**
         * One format instance serves both directions, so a date written here reads back with
         * millisecond precision.
         */
        private val dateFormat: DateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS")
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): Date {
            return dateFormat.parse(decoder.decodeString()) ?: Date()
        }

        override fun serialize(encoder: Encoder, value: Date) {
            encoder.encodeString(dateFormat.format(value))
        }
    }
}
