package checks

import elrelio.Gait
import elrelio.ValidationIssue
import training.Training

/**
 * Checks the fields of a finished training. errors() maps the id of each issue found to true; an
 * issue of one gait's stats is keyed with the gait's name as prefix.
 */
class TrainingErrorCheck(private val training: Training) {

    fun errors(): MutableMap<String, Boolean> {
        val errors = mutableMapOf<String, Boolean>()
        fun flag(failed: Boolean, issue: ValidationIssue, prefix: String? = null) {
            if (failed) errors[if (prefix != null) issue.idWithPrefix(prefix) else issue.id] = true
        }

        flag(training.id.isEmpty(), ValidationIssue.TRAINING_NO_ID)
        flag(training.detailedTrainingId.isNullOrEmpty(), ValidationIssue.TRAINING_NO_DETAILED_TRAINING_ID)
        flag(training.date.toDate().time <= 0, ValidationIssue.TRAINING_NO_DATE)
        flag(training.user.isNullOrEmpty(), ValidationIssue.TRAINING_NO_USER)
        flag(training.gpsQuality == null, ValidationIssue.GPS_QUALITY)
        flag(training.horseEnergyMj?.isFinite() != true, ValidationIssue.HORSE_ENERGY)
        flag(training.riderEnergy?.isFinite() != true, ValidationIssue.RIDER_ENERGY)
        flag(training.trainingTypes == null, ValidationIssue.TRAINING_TYPES)

        // The gait times are scaled to the total, so together they should cover it to the second.
        val gaitTime = listOf(training.stand, training.walk, training.trot, training.canter, training.tolt, training.unknown)
            .sumOf { it.time }
        flag(training.total.time > gaitTime + 1, ValidationIssue.TOTAL_LONGER_THAN_MOVING_GAITS)

        for (gait in Gait.movingGaits(true)) {
            val stats = training.gaitData(gait)
            val name = gait.toString()
            flag(!stats.beat.isFinite() || stats.beat < 0, ValidationIssue.BEAT, name)
            flag(!stats.stride.isFinite() || stats.stride < 0, ValidationIssue.STRIDE, name)
            flag(stats.counter < 0, ValidationIssue.COUNTER, name)
            flag(!stats.distance.isFinite() || stats.distance < 0, ValidationIssue.DISTANCE, name)
            flag(!stats.pace.isFinite() || stats.pace < 0, ValidationIssue.PACE, name)
        }
        return errors
    }
}
