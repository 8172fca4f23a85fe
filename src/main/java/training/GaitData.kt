package training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps encoded data decodable if this class moves or is renamed; every
 * field defaults to zero, so absent keys still decode.
 */
@Serializable
@SerialName("horse.schvung.shared_library.models.GaitData")
data class GaitData(var time:Double = 0.0,
                     var distance:Double = 0.0,
                     var pace:Double = 0.0,
                     var counter: Int = 0,
                     var stride: Double = 0.0,
                     var beat: Double = 0.0,
                     var leftTurnsDuration: Double = 0.0, //How much time we turned LEFT this training
                     var rightTurnsDuration: Double = 0.0, //How much time we turned RIGHT this training
                     var leftTracksDuration: Double = 0.0, //How much time we kept on the left side of the track this training
                     var rightTracksDuration: Double = 0.0, //How much time we kept on the right side of the track this training
                     var trailDistance: Double = 0.0)
