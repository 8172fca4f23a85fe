/*
 * Checks a finished recording for signs of bad sensor or location data; every check runs from the
 * constructor. Each check logs its figures, and it may append a ValidationIssue, raise severity
 * and set errorCode. Severity only rises, through setSeverity. errorCode keeps the last code set,
 * so a stride-frequency code replaces a location code when both fire. Some checks raise severity
 * or send analytics without adding an issue. After the checks, flags marks each issue id true,
 * plus one key recording screen open and close counts.
 */
package app.training3

import android.location.Location
import android.os.Bundle
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.training2.TrainingManager
import elrelio.ValidationIssue
import horse.schvung.equilab.network.AnalyticsEvent
import location.stride.DetailedStride
import org.joda.time.DateTime

class TrainingValidator(
    val locations: ArrayList<Location>, val starttime: DateTime,
    val totalTime: Double, val detailedStrides: List<DetailedStride>
) {
    /**
     * Issues in the order the checks add them; the same issue can appear only once per check.
     */
    val errors = ArrayList<ValidationIssue>()
    val flags = mutableMapOf<String, Boolean>()


    /**
     * Stays 0 when none of the coded checks fire.
     */
    var errorCode = 0

    /**
     * -1 means no check has raised severity.
     */
    var severity = -1
        private set

    /**
     * The checks must all finish before flags are built from errors.
     */
    init {
        logSummary(detailedStrides)


        val locationListManipulated = locations.toList()

        checkLocationFrequency(locationListManipulated, totalTime)
        checkDetailedStrides(detailedStrides, totalTime)
        checkLongStrides(detailedStrides)
        checkLongStridesWithEndtime(detailedStrides)
        checkLocationGaps(locationListManipulated)
        checkStandTime()

        errors.forEach {
            CrashReporter.log("Error:" + it)
        }

        errors.forEach {
            flags[it.id] = true
        }

        if (flags.isNotEmpty()) {
            val dialogs = TrainingManager.instance.state?.screenClosedOrOpened
            // The count is carried in the key text and reads null when there is no state.
            flags["NrOfOpenAndClosesIs $dialogs"] = true
        }

    }

    fun checkStandTime() {
        // Reads the manager's current detailed training, not the constructor's strides.
        val trainingData = TrainingManager.instance.detailTraining
        if (trainingData == null) {
            CrashReporter.recordNonFatal(Throwable("detailed training null"))
            return
        }
        var totalTime = 0.0
        var standTime = 0.0
        trainingData.training_points.forEach {
            // gait 0 is standing
            if (it.gait != 0) {
                totalTime += it.duration
            } else if (it.gait == 0) {
                standTime += it.duration
            }
        }
        CrashReporter.log("Standtime: $standTime RealGaitTime: $totalTime")
        // Example: 60 s standing and 150 s moving gives 0.286 over 210 s, so severity 1 is set. 60
        // s and 120 s totals only 180 s and is not flagged. No issue is added either way.
        if (standTime / (totalTime + standTime) > 0.25 && (totalTime + standTime) > 60 * 3) {
            setSeverity(1)

            AnalyticsEvent.moreThan15PercentStand.log(Bundle().apply {
                putDouble("Standtime:", standTime)
                putDouble("RealGaitTime:", totalTime)
            })
        }
    }


    fun checkLocationGaps(locations: List<Location>) {
        var previousLocation: Location? = null
        var totalDuration = 0.0
        var durationsOfLocationInterruptions = 0.0
        locations.forEach {
            if (previousLocation != null) {
                // Location time is in milliseconds. Only gaps over 30 s are summed, in seconds.
                // Example: gaps of 120 s and 200 s give 320 s, which passes 300 s and sets
                // severity 1.
                if (it.time - previousLocation!!.time > 30 * 1000) {
                    totalDuration += (it.time - previousLocation!!.time) / 1000.0
                    durationsOfLocationInterruptions++
                }
            }
            previousLocation = it
        }

        CrashReporter.log("Long duration loc nr: $durationsOfLocationInterruptions time: $totalDuration")
        if (totalDuration > 60 * 5) {
            setSeverity(1)

            AnalyticsEvent.locationInterruptions.log(Bundle().apply {
                putDouble("Long location time:", totalDuration)
                putDouble("Long duration loc nr:", durationsOfLocationInterruptions)
            })
        }
    }

    fun checkLongStrides(detailedStrides: List<DetailedStride>) {
        var totalDuration: Double
        var longStrides: Double
        totalDuration = 0.0
        longStrides = 0.0

        detailedStrides.forEach {
            // Only strides with a steptime over 4 count, and their times are summed against the 90
            // limit.
            if (it.steptime > 4.0) {
                totalDuration += it.steptime
                longStrides++
            }
        }

        CrashReporter.log("Long duration detailedStrides nr: $longStrides time: $totalDuration")

        if (totalDuration > 90) {
            setSeverity(1)
            errors.add(ValidationIssue.LONG_DETAILED_STRIDES)
        }
    }

    fun checkLongStridesWithEndtime(detailedStrides: List<DetailedStride>) {
        var totalDuration: Double
        var longStrides: Double
        var previous = detailedStrides.firstOrNull()
        totalDuration = 0.0

        longStrides = 0.0
        detailedStrides.forEach {
            // The first stride is compared with itself and adds nothing. Later gaps between
            // consecutive end times count when over 3.
            if (previous != null && it.endtime - previous!!.endtime > 3.0) {
                totalDuration += it.endtime - previous!!.endtime
                longStrides++
            }
            previous = it

        }

        CrashReporter.log("Long duration detailedStrides with endtime nr: $longStrides time:  $totalDuration")

        if (totalDuration > 90) {
            setSeverity(1)
            errors.add(ValidationIssue.LONG_DETAILED_STRIDES_WITH_ENDTIME)
        }
    }

    fun logSummary(detailedStrides: List<DetailedStride>) {
        // This is Double division, so a zero totalTime gives Infinity or NaN instead of throwing.
        val stepFrequency = detailedStrides.size / totalTime

        CrashReporter.log("Steps Size" + detailedStrides.size)
        CrashReporter.log("Location Size" + locations.size)
        CrashReporter.log("Frequency is: " + stepFrequency)
        CrashReporter.log("TotalTime" + totalTime)
        CrashReporter.log("StartDate" + starttime)
        CrashReporter.log("TrainingId" + TrainingManager.instance.trainingId)
    }

    /**
     * Keeps the highest severity seen, whatever order the checks call it in.
     */
    fun setSeverity(i: Int) {
        if (i > severity) {
            severity = i
        }
    }


    fun checkLocationFrequency(locationListManipulated: List<Location>, totalTime: Double) {
        val acceptedTimeBetweenLocationPoints = 6.0
        CrashReporter.log("Location Frequency " + (totalTime / acceptedTimeBetweenLocationPoints))
        // Fewer than five points always means severity 3. Otherwise a mean gap over 6 s means
        // severity 2; example: 600 s over 80 points is 7.5.
        if (locationListManipulated.size < 5) {
            errors.add(ValidationIssue.FEW_LOCATION_POINTS)
            setSeverity(3)
            errorCode = CODE_FEW_LOCATION_POINTS
        } else if (totalTime / locationListManipulated.size > acceptedTimeBetweenLocationPoints) {
            errors.add(ValidationIssue.LONG_TIME_BETWEEN_LOCATION_POINTS)
            setSeverity(2)
            errorCode = CODE_LONG_TIME_BETWEEN_LOCATION_POINTS
        }
    }

    fun checkDetailedStrides(detailedStrides: List<DetailedStride>, totalTime: Double) {

        val averageTimeBetweenDetailedStridesInSession = totalTime / detailedStrides.size.toDouble()
        CrashReporter.log("Average detailedStride time is: $averageTimeBetweenDetailedStridesInSession")

        // Applies only to sessions over 180 s. Example: 600 s over 300 strides gives a 2.0
        // average, outside 0.2 to 1.5, so it is flagged as irregular.
        if (totalTime > 180) {
            if (detailedStrides.size < 10) {
                errors.add(ValidationIssue.FEW_DETAILED_STRIDES)
                setSeverity(2)
                errorCode = CODE_FEW_DETAILED_STRIDES
            } else if (averageTimeBetweenDetailedStridesInSession < 0.2 ||
                1.5 < averageTimeBetweenDetailedStridesInSession
            ) {
                errors.add(ValidationIssue.IRREGULAR_STRIDE_FREQUENCY)
                setSeverity(2)
                errorCode = CODE_IRREGULAR_STRIDE_FREQUENCY
            }
        }

        // Adds an issue without raising severity or setting a code.
        val negativeTimes = detailedStrides.filter { it.steptime <= 0 }
        if (negativeTimes.isNotEmpty()) {
            errors.add(ValidationIssue.NEGATIVE_STEP_TIME)
        }

        val state = TrainingManager.instance.state
        // Compared with 40 as stored, whereas motion stop time is divided by 1000 before its
        // comparison.
        val sensorStopped = state?.totalSensorStopTime ?: 0L

        CrashReporter.log("Screen closer od opened: " + state?.screenClosedOrOpened)
        CrashReporter.log("Sensor stopped for a total of $sensorStopped")

        if (sensorStopped > 40) {
            errors.add(ValidationIssue.SENSOR_STOPPED)
            CrashReporter.log("userId: " + AppUtils.currentUserId)
            CrashReporter.log("Sensor stopped for: $sensorStopped")
            CrashReporter.recordNonFatal(Exception("Sensor stopped for more than 40 seconds"))

        }

        val sensorMotionStopped = (state?.totalMotionStopTime ?: 0.0) / 1000

        CrashReporter.log("Sensor stopped for a total of $sensorStopped")

        if (sensorMotionStopped > 40) {
            errors.add(ValidationIssue.MOTION_STOPPED)
            CrashReporter.log("userId: " + AppUtils.currentUserId)
            CrashReporter.log("Sensor stopped for: $sensorMotionStopped")
            CrashReporter.recordNonFatal(Exception("Sensor stopped for more than 40 seconds"))
        }
    }

    companion object {
        /**
         * Each code is assigned to errorCode by the check that reports the matching issue.
         */
        const val CODE_FEW_DETAILED_STRIDES = 16001
        const val CODE_FEW_LOCATION_POINTS = 16002
        const val CODE_IRREGULAR_STRIDE_FREQUENCY = 16003
        const val CODE_LONG_TIME_BETWEEN_LOCATION_POINTS = 16004
    }
}
