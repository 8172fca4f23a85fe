/*
 * Serializable challenge description with date strings and flag maps; the no-argument constructor
 * yields empty strings and maps.
 */
package horse.schvung.equilab.models

import kotlinx.serialization.Serializable

@Serializable
data class ChallengeMetadata(
    val id: String,
    val type: String,
    val startsAt: String,
    val endsAt: String,
    val goals: HashMap<String, Boolean>,
    val minimumVersionCode: HashMap<String, Int>,
) {
    constructor() : this("", "", "", "", hashMapOf(), hashMapOf())
}
