/*
 * Serializable chat entry for a horse or stable, holding an unseen count and an update time read
 * through TimestampSerializer.
 */
package horse.schvung.equilab.models

import com.google.firebase.Timestamp
import kotlinx.serialization.Serializable

@Serializable
data class UserChat(
        var horseId: String? = null,
        var stableId: String? = null,
        var unseenCount: Int? = 0,
        @Serializable(with = TimestampSerializer::class) var updatedAt: Timestamp? = null,
)
