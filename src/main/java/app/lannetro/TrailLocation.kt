/*
 * Serializable form of one trail point, as stored in each trail's locations.json.
 */
package app.lannetro

import kotlinx.serialization.Serializable

@Serializable
data class TrailLocation(
    val time: Double,
    val lat: Double,
    val lon: Double,
    val altitude: Double,
    val accuracy: Float,
    val gait: Double,
    val speed: Float
)
