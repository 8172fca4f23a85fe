/*
 * Receives SegmentRecorder movement callbacks and records each stop in the training's noMovements
 * list as UTC timestamp strings.
 */
package training

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import movement.SegmentRecorder

class NoMovementListener(
  val training: Training
) : SegmentRecorder.MovementListener {
  /**
   * Formats with milliseconds and a literal Z, with the time zone set to UTC.
   */
  private val df: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }

  override fun onMovementResumed(resumedMovingAt: Date) {
    // Only the latest stop gets resumedAt; with an empty list nothing happens.
    training.noMovements.lastOrNull()?.apply {
      resumedAt = df.format(resumedMovingAt)
    }
  }
  override fun onNoMovement(stoppedMovingAt: Date) {
    val triggerdAt = df.format(stoppedMovingAt)
    // Builds a new list and reassigns it instead of mutating the old one.
    training.noMovements = training.noMovements + NoMovement(triggeredAt = triggerdAt)
  }
}
