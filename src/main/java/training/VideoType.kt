/*
 * Holds one video's URLs, user id, string time fields and integer duration as a
 * kotlinx-serializable value.
 */
package training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so absent input fields decode as null; the serial name is fixed
 * independently of the class name.
 */
@Serializable
@SerialName("horse.schvung.shared_library.models.VideoType")
data class VideoType (
    var videoUrl: String? = null,
    var imageUrl: String? = null,
    val userId: String? = null,
    val addedAt: String? = null,
    val duration: Int? = null,
    val takenAt: String? = null
)
