/*
 * Holds one weather reading as a serializable record; every field has a default, so decoding
 * tolerates missing keys.
 */
package training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic serialized output, this SerialName identifies the type instead of the Kotlin
 * class name.
 */
@Serializable
@SerialName("example.app.shared_library.models.WeatherData")
data class WeatherData(
    var apparent_temperature: Double = 0.0,
    var cloud_cover: Double = 0.0,
    var humidity: Double = 0.0,
    var precip_probability: Double = 0.0,
    var precip_type: String = "none",
    var pressure: Double = 0.0,
    var temperature: Double = 0.0,
    var wind_speed: Double = 0.0
)
