/*
 * Converts Firebase Timestamps to and from "dd/MM/yyyy HH:mm:ss.SSS" text, so kotlinx
 * serialization treats them as primitive strings.
 */
package horse.schvung.equilab.models

import com.google.firebase.Timestamp
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.text.SimpleDateFormat
import java.util.Date

object TimestampSerializer : KSerializer<Timestamp> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Timestamp", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): Timestamp {
        // Each call builds its own SimpleDateFormat, which is not thread-safe, and parsing uses
        // the default time zone. Malformed text makes parse throw ParseException.
        val date: Date = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").parse(decoder.decodeString())!!
        return Timestamp(date)
    }

    override fun serialize(encoder: Encoder, value: Timestamp) {
        // toDate keeps only milliseconds, so sub-millisecond nanoseconds are lost on a round trip.
        // Day 5 of month 3 is written as "05/03".
        encoder.encodeString(SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(value.toDate()))
    }
}
