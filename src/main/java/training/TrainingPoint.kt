/*
 * Serializable stride sample with duration, timestamp, gait index and speed, all zero by default.
 */
package training

import elrelio.Gait
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("horse.schvung.shared_library.models.Stride")
class TrainingPoint {
  var duration: Double = 0.0
  var timestamp: Double = 0.0
  var gait: Int = 0
  var speed : Double = 0.0

  /**
   * Has no backing field and is computed on each read, so serialization leaves it out.
   */
  val gaitEnum: Gait
    get() {
      return Gait.fromIndex(gait)
    }
}
