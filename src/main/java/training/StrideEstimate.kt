/*
 * Serializable stride estimate; a strideLength of -1.0 and a strideCount of 0 are the defaults.
 */
package training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("horse.schvung.shared_library.models.StrideEstimation")
class StrideEstimate (
  val strideLength : Double = -1.0,
  val strideCount : Int = 0
)
