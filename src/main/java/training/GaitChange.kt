/*
 * Records a gait change over the span from–to, keeping the original and updated gait codes.
 */
package training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("horse.schvung.shared_library.models.GaitChange")
data class GaitChange(
    var from: Double = 0.0,
    var to: Double = 0.0,
    var originalGait: Int = 0,
    var updatedGait: Int = 0,
)
