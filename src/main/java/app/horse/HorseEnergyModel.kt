package app.horse

import org.joda.time.DateTime
import training.Training
import training.TrainingPoint
import kotlin.math.round

class HorseEnergyModel(
        horseWeight: Double?, riderWeight: Double?,
        extraWeight: Double?, isStallion: Boolean?,
        isLactating: Boolean?, horseAge: Int?) {

    private var horseWeight: Double = horseWeight ?: 600.0

    private var riderWeight: Double = riderWeight ?: 70.0
    private var extraWeight: Double = extraWeight ?: 20.0
    /**
     * The default of 84 lies outside 0..36, so maintenanceRate then uses the sex and lactation
     * rates.
     */
    private var horseAge = horseAge ?: 84
    private var isStallion: Boolean = isStallion ?: false
    private var isLactating: Boolean = isLactating ?: false
    private var recentlyWorked: Boolean = false

    private val trainingSet: MutableSet<TrainingPoint> = mutableSetOf()
    var values: HorseValues = HorseValues()
        private set

    fun addTrainingPoints(trainingPoints: List<TrainingPoint>) {
        val currentWeight = horseWeight + riderWeight + extraWeight
        var ewIntervalLength = 0.0
        var currentTimeInterval = 0.0
        var previousTime = 0.0
        var cumulativeEW = 0.0

        for (point in trainingPoints) {
            // Timestamps fall into rounded minute buckets: 89 s goes to bucket 1 and 91 s to
            // bucket 2.
            val timeInterval = round((point.timestamp) / 60.0)

            // Energy is added when a new minute starts, and for the last minute after the loop
            if (timeInterval != currentTimeInterval) {
                currentTimeInterval = round((point.timestamp) / 60.0)
                previousTime = point.timestamp
                // With the default combined weight of 690 and 100 covered: (e^3.67 − 13.92) ×
                // 4.184e-6 / 8.93 × 690 ≈ 0.0082. A minute with no distance adds nothing.
                if (ewIntervalLength > 0) {
                    // energy for the distance covered in the previous minute, scaled by the combined weight
                    cumulativeEW += (Math.exp(ewIntervalLength * 0.0065 + 3.02) - 13.92) * (Math.pow(10.0, -6.0) * 4.184) / 8.93 * currentWeight
                    ewIntervalLength = 0.0
                }
            } else {
                val deltaTime = point.timestamp - previousTime
                previousTime = point.timestamp
                ewIntervalLength += deltaTime * point.speed
                // discrete Riemann integration of the speed over time
            }
        }
        if (ewIntervalLength > 0) {
            cumulativeEW += (Math.exp(ewIntervalLength * 0.0065 + 3.02) - 13.92) * (Math.pow(10.0, -6.0) * 4.184) / 8.93 * currentWeight
        }
        // Each call replaces consumedEW rather than adding to it.
        values.consumedEW = cumulativeEW


    }

    fun updateDailyEnergy(trainings: ArrayList<Training>) {
        // These are reset first so that repeated calls do not pile up.
        values.feed = 0.0
        values.pregnant = false

        // Reminder: to reset feed before update from trainings
        val weekEarlier = DateTime(System.currentTimeMillis()).minusWeeks(1)
        var totalWeeklyME: Double = 0.0
        for (training in trainings) {
            val me = training.horseEnergyMj ?: 0.0
            val trainingDate = DateTime(training.date.toDate())

            if (trainingDate.isAfter(weekEarlier)) {
                if ((training.horseEnergyMj ?: 0.0) > 0) {
                    totalWeeklyME += me
                    // Nothing here sets recentlyWorked back to false.
                    recentlyWorked = true
                }
            }
        }
        // This is the weekly total as a daily average: 14 over the week adds 2.0.
        values.feed += totalWeeklyME / 7
        recalculateValues()
    }

    fun recalculateValues() {

        // Daily energy from the maintenance rate and the metabolic body weight
        val energyNeed = maintenanceRate * Math.pow(horseWeight, 0.75)

        values.dailyEnergy = energyNeed

        //Calculate the fodder that the horse should eat based on the lactation and age
        val predictedDailyFeed = energyToFeed(values.dailyEnergy)
        values.dailyFeed = predictedDailyFeed

        // toInt truncates toward zero.
        values.prot = (predictedDailyFeed * 6).toInt()
        values.kal = values.dailyFeed * 0.380
        values.fos = values.dailyFeed * 0.250
        values.mag = values.dailyFeed * 0.150
        values.SE = horseWeight / 100 * 0.20
        values.TS = horseWeight / 100 * 1.75


    }


    /**
     * Converts energy to the weight in feed that the horse need to reach the requried amount of ME
     *
     * @param energy the energy to convert
     * @return the weight in kg that the horse would need to access the required energy
     */
    fun energyToFeed(energy: Double): Double {
        // For an energy of 4.98: 4.98 × 8.93 / 0.71 ≈ 62.7.
        return (energy * 8.93) / (0.71)
    }

    /**
     * Estimates the maintenance energy rate per kilogram^0.75 for the horse.
     *
     * @return the maintenance energy rate based on the age, sex and lactation of the horse
     */
    val maintenanceRate: Double
        get() {
            val needsPerAge: Double
            // Any age outside 0..36, including negative ages, uses the sex and lactation rates
            // instead.
            if (horseAge in 0..36) {
                val children = 0.0495
                val adolescent = 0.0464
                val adult = 0.0443
                if (horseAge < 6) {
                    needsPerAge = children
                } else if (horseAge < 12) {
                    needsPerAge = adolescent
                } else if (horseAge <= 36) {
                    needsPerAge = adult
                } else {
                    needsPerAge = 0.0
                }
            } else {
                val stallion_mantainance = 0.0390
                val mare_mantainance = 0.0411
                val lactating_mare_mantainance = 0.0453
                val stallion_lactating_mantainance = 0.0432

                if (isStallion) {
                    needsPerAge = if (isLactating) stallion_lactating_mantainance else stallion_mantainance
                } else {
                    needsPerAge = if (isLactating) lactating_mare_mantainance else mare_mantainance
                }
            }

            // Work in the past week adds a flat 0.0021 to whichever rate applied.
            return if (recentlyWorked) needsPerAge + 0.0021 else needsPerAge
        }


    val consumedFeed: Double
        get() = energyToFeed(values.consumedEW)

    data class HorseValues(

            var consumedEW: Double = 0.0,
            var prot: Int = 0,
            var kal: Double = 0.0,
            var fos: Double = 0.0,
            var mag: Double = 0.0,
            var SE: Double = 0.0,
            var TS: Double = 0.0,
            var feed: Double = 0.0,
            val SmbPregnentResult: Double = 0.0,
            var pregnant: Boolean = false,

            // Estimation of the daily feed requirements
            var dailyEnergy: Double = 0.0,
            var dailyFeed: Double = 0.0 // kg

    )

}
