/*
 * Holds one set of training settings: an audio-feedback switch, interval count, voice and update
 * indices, flags choosing which metrics are on, per-gait goals for walk, trot, canter and tölt,
 * and a volume. It is serialized with kotlinx.serialization under the LanneTroInfo serial name.
 */
package training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoding uses the SerialName, not the Kotlin class name, so moving or renaming the class keeps
 * the format. Properties with defaults are optional when decoding, so input without volume decodes
 * as 0.5.
 */
@Serializable
@SerialName("horse.schvung.shared_library.models.LanneTroInfo")
data class LanneTroSettings(var audioFeedback: Boolean = false,
                      var intervalCount: Double = 5.0,
                      var voiceIndex: Int = 1,
                      var updateOnIndex: Int = 0,

                      var gaitTimeMetric: Boolean = true,
                      var timeMetric: Boolean = true,
                      var distanceMetric: Boolean = false,
                      var currentSpeedMetric: Boolean = false,
                      var averageSpeedMetric: Boolean = false,
                      var turnsMetric: Boolean = false,

                      var walkGoal: Int = 0,
                      var trotGoal: Int = 0,
                      var canterGoal: Int = 0,

                      var toltGoal: Int = 0,

                      var volume: Double = 0.5
) {
    /**
     * This replaces the data class toString and prints the LanneTroInfo name, so any new property
     * must be added here by hand.
     */
    override fun toString(): String {
        // Fields print in constructor order, so a default instance starts
        // "LanneTroInfo(audioFeedback=false, intervalCount=5.0, voiceIndex=1".
        return "LanneTroInfo(audioFeedback=$audioFeedback, intervalCount=$intervalCount, voiceIndex=$voiceIndex, updateOnIndex=$updateOnIndex, gaitTimeMetric=$gaitTimeMetric, " +
                "timeMetric=$timeMetric, distanceMetric=$distanceMetric, currentSpeedMetric=$currentSpeedMetric, averageSpeedMetric=$averageSpeedMetric, turnsMetric=$turnsMetric, " +
                "walkGoal=$walkGoal, trotGoal=$trotGoal, canterGoal=$canterGoal, toltGoal=$toltGoal, volume=$volume)"
    }
}
