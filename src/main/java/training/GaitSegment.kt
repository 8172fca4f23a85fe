/*
 * Holds one gait segment's duration, timestamp and gait index, and turns the index into a Gait on
 * request.
 */
package training

import com.google.firebase.firestore.Exclude
import elrelio.Gait

data class GaitSegment(
  var duration: Double = 0.0,
  var timestamp: Double = 0.0,
  var gait: Int = 0
) {
  /**
   * Excluded so Firestore mapping doesn't store the derived enum.
   */
  @Exclude
  fun gaitEnum(): Gait {
    return Gait.fromIndex(gait)
  }

  override fun toString(): String {
    return "StrideCommon(duration=$duration, timestamp=$timestamp, gait=$gait)"
  }
}
