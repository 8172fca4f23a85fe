/*
 * Picks the most frequent stride gait between two location times. It keeps a cursor across calls,
 * so successive calls must move forward in time.
 */
package direction

import elrelio.Gait
import training.GaitSegment

class GaitClassifier(val steps: List<GaitSegment>) {
    private var cursor = 0                 // Step cursor tracks what step we are at

    fun classifyGait(startTime: Double, endTime: Double): Gait {
        // Filter steps to timespan between points.
        // Get most frequent type based on count.
        val counts = IntArray(13)

        while (cursor < steps.size && steps[cursor].timestamp < startTime) {

            val hasNextStep = steps.count() > cursor + 1
            val previousMissing = steps[cursor].timestamp > endTime
            val nextStepInTimespan: Boolean = hasNextStep && steps[cursor + 1].timestamp < startTime

            // A step is counted if it lies after endTime or is the last step before startTime.
            // With endTime 10, startTime 12 and steps at 9, 11 and 13, only 11 is counted.
            if (previousMissing || !nextStepInTimespan) {
                val type = steps[cursor].gait
                counts[type]++
            }
            cursor++
        }
        // Stepping back one lets the next call consider the last step consumed here again.
        cursor = if (cursor != 0) cursor - 1 else cursor

        var maxValue: Int = 0
        var index: Int = 0
        for (i in 0..12) {
            val count = counts[i]
            // Because of >=, a tie goes to the higher gait index, and an all-zero count ends as
            // UNKNOWN.
            if (count >= maxValue) {
                maxValue = count
                index = i
            }
        }
        return if (index < Gait.values().size)
            if (maxValue == 0) Gait.UNKNOWN else Gait.values()[index]
        else Gait.UNKNOWN
    }
}
