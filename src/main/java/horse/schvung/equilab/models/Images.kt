/*
 * Serializable image record: id, full and thumbnail URLs, and a profile-picture flag.
 */
package horse.schvung.equilab.models

import kotlinx.serialization.Serializable

@Serializable
data class Images(
    var id: String? = null,
    var url: String? = null,
    var thumbnail_url: String? = null,
    var isProfile_pic: Boolean = false
) {
}
