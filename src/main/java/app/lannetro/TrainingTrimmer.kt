/*
 * Trims seconds off the start and end of a recorded training and recomputes its summary from what
 * is kept. trimRange turns the trim amounts into new start and end dates and two totals. trim
 * checks those totals and stores the trim seconds on the training. It then reads the training's
 * filtered locations and steps, applies gait changes and speeds, and keeps only points strictly
 * inside the window. The kept points go to TrainingSummarizer along with energy parameters from
 * the active horse. filterStrides uses the same window to cut stride points and split them at
 * pauses, and point times are compared directly against the trim seconds.
 */
package app.lannetro

import android.os.Bundle
import app.horse.HorseEnergyModel
import app.training.TrainingFileParser
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import horse.schvung.equilab.models.TrainingGaitChangeCalculator
import horse.schvung.equilab.models.enums.HorseCategory
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import location.stride.LocationCustom
import time.Clock
import training.LatLongPoint
import training.Training
import training.TrainingPause
import training.TrainingPoint
import training.summary.TrainingSummarizer
import java.util.Calendar
import java.util.Date

class TrainingTrimmer {
    private val fileStore = TrainingFilesManager(App.getInstance())
    private val pointReader = TrainingFileParser()

    // Returns the trimmed start/end dates, the trimmed total time without pauses
    // and the original total time minus the trimmed end seconds
    fun trimRange(
        training: Training,
        trimSecondsStart: Int,
        trimSecondsEnd: Int
    ): Triple<Pair<Date, Date>, Double, Double> {
        val totalTime = training.originalTotalTime()
        val startDate = training.date.toDate()

        // Example: with an original total of 3600 s, 60 s trimmed at the start and 120 s at the
        // end, the dates become start+60 s and start+3480 s. If 30 s of pauses fall in that
        // window, the trimmed total is 3600-60-120-30=3390 and the third value is 3480.
        val cal = Calendar.getInstance()
        cal.time = startDate
        cal.add(Calendar.SECOND, trimSecondsStart)
        val newStartDate = cal.time
        // The calendar is reset to the original start so the end date counts from it, not from the
        // already shifted start.
        cal.time = startDate
        cal.add(Calendar.SECOND, totalTime.toInt())
        cal.add(Calendar.SECOND, -trimSecondsEnd)
        val newEndDate = cal.time
        var pausedDuringTrim = 0.0
        // Each pause that pausesBetween returns for the new window is subtracted for its full
        // duration().
        for (pause in training.pausesBetween(newStartDate, newEndDate)) {
            pausedDuringTrim += pause.duration()
        }

        val trimEnd = trimSecondsEnd.toDouble()
        val newTotalTime = totalTime - trimSecondsStart - trimEnd - pausedDuringTrim
        // The third value is the end of the kept window in seconds, used as the upper bound in
        // filterPointsBetween.
        return Triple(Pair(newStartDate, newEndDate), newTotalTime, totalTime - trimEnd)
    }

    fun trim(
        training: Training,
        trimSecondsStart: Int,
        trimSecondsEnd: Int
    ): Boolean {
        // The analytics event is logged before any check, so it is recorded even when the trim is
        // rejected.
        val analyticsBundle = Bundle()
        analyticsBundle.putString("Device", "Android")
        AnalyticsEvent.TrainingTrimmed.log(analyticsBundle)

        val (newDatesPair, newTotalTime, oldTotalTime) = trimRange(
            training, trimSecondsStart, trimSecondsEnd
        )
        val (newStartDate, newEndDate) = newDatesPair
        // This rejects trims that together exceed the original total time, and the training is
        // left unchanged.
        if (newEndDate.before(newStartDate)) {
            return false
        }

        val trainingIdToRead = training.id

        // With ordered dates the total can only go negative when pauses inside the window add up
        // to more than the window itself; the inputs are reported and the training is not
        // modified.
        if (newTotalTime < 0) {
            val extra = mapOf(
                "trimStartTime" to trimSecondsStart,
                "trimEndTime" to trimSecondsEnd,
                "TrainingDate" to training.date,
                "TimeOfLog" to Clock.now()
            )
            val exception =
                Throwable("TotalTime was less then zero")
            CrashReporter.recordNonFatal(exception, extra)

            return false
        }

        training.trimmedSecondsStart = trimSecondsStart
        training.trimmedSecondsEnd = trimSecondsEnd

        val stepsFile = fileStore.getFile(TrainingFileType.Steps, trainingIdToRead)
        val locationsFile = fileStore.getFile(TrainingFileType.LocationFiltered, trainingIdToRead)

        val gaitChangeCalculator = TrainingGaitChangeCalculator()
        val allLocations = pointReader.readLocations(locationsFile)
        val gaitAppliedLocations = gaitChangeCalculator.getGaitChangesAppliedLocations(
            allLocations,
            training.gaitChanges
        )
        // Gait changes are applied to the full location list before filtering, so changes near the
        // cut still shape the kept points.
        val trimmedGaitAppliedLocations = filterPointsBetween(
            trimSecondsStart,
            oldTotalTime,
            gaitAppliedLocations,
            PointTimeSelector
        )

        val preAssignedStrides = pointReader.readStrides(stepsFile)
        // Speeds are assigned from the already trimmed locations onto all strides, and the strides
        // are then cut by the same window.
        val finalSpeedAssignedPoints = AppUtils.assignSpeeds(preAssignedStrides, trimmedGaitAppliedLocations)
        val trimmedStridesWithGaitChanges = gaitChangeCalculator.getGaitChangesAppliedStrides(
            finalSpeedAssignedPoints,
            training.gaitChanges
        )
        val trimmedStrides = filterPointsBetween(
            trimSecondsStart,
            oldTotalTime,
            trimmedStridesWithGaitChanges,
            StrideTimestamp
        )

        var coordinateList = trimmedGaitAppliedLocations.map {
            var point = LatLongPoint()
            point.setWithLocationCustom(it)
            point
        }
        val activeHorse = ActiveHorseHandler.getActiveHorse()
        val summarizer = TrainingSummarizer(coordinateList, trimmedStrides, newTotalTime,
            activeHorse?.strideEstimations)
        val ownerWeight = DataCache.getInstance().userData?.weight
        // With no active horse, null is passed and only the rider weight reaches EnergyValues.
        val horseParam = if (activeHorse != null) {
            HorseEnergyModel(
                horseWeight = activeHorse.weight,
                riderWeight = ownerWeight,
                extraWeight = activeHorse.toolWeight,
                isStallion = activeHorse.category != HorseCategory.Thoroughbred.getId(),
                isLactating = activeHorse.type == 2,
                horseAge = activeHorse.ageInMonths
            )
        } else {
            null
        }
        // summarize fills this list instead of throwing. Each error is reported separately with a
        // caller tag, but an error whose extra is null is reported with null extra and no tag.
        val errors = mutableListOf<TrainingSummarizer.SummarizerError>()
        summarizer.summarize(
            training,
            TrainingSummarizer.EnergyValues(horseParam, ownerWeight),
            errors
        )
        // Log any errors encountered.
        if(errors.isNotEmpty()) {
            errors.forEach {
                val exception = Throwable(it.message)
                val extraPlus = Pair("caller", "TrainingTrimmer")
                val extra = it.extra?.plus(extraPlus)
                CrashReporter.recordNonFatal(exception, extra)
            }
        }

        // This returns true even when the summarizer reported errors.
        return true
    }

    fun <T> filterPointsBetween(
        startTrimTime: Int,
        endTrimTime: Double,
        points: List<T>,
        pointToTime: (T) -> Double
    ): MutableList<T> {
        val gaitAppliedPoints = mutableListOf<T>()
        for (point in points) {
            val pointTimestamp = pointToTime(point)
            // Both bounds are exclusive: with a window of 60 and 3480, points at 60.0 and 3480.0
            // are dropped and a point at 60.5 is kept.
            if (pointTimestamp > startTrimTime && pointTimestamp < endTrimTime) {
                gaitAppliedPoints.add(point)
            }
        }
        return gaitAppliedPoints
    }

    /**
     * These singleton function objects act as the time selectors passed to filterPointsBetween and
     * to the pause grouping.
     */
    private object StrideTimestamp : (TrainingPoint) -> Double {
        override fun invoke(point: TrainingPoint): Double {
            return point.timestamp
        }
    }

    private object PointTimeSelector : (LocationCustom) -> Double {
        override fun invoke(point: LocationCustom): Double {
            return point.time
        }
    }

    fun filterStrides(
        training: Training,
        strides: List<TrainingPoint>,
        startTrimSeconds: Int,
        endTrimSeconds: Int
    ): List<List<TrainingPoint>> {
        // Invalid or zero trims keep every point; the result is then split into runs divided by
        // the training's pauses.
        val filtered = filterByTrim(training, strides, startTrimSeconds, endTrimSeconds)
        val groupedTrainingPoints = groupByPauses(training, filtered)
        return groupedTrainingPoints
    }

    private fun groupByPauses(training: Training, points: List<TrainingPoint>): List<List<TrainingPoint>> {
        return TrainingPause.groupPointsDividedByPauses(training, points, TrimTimestamp)
    }

    private object TrimTimestamp : (TrainingPoint) -> Double {
        override fun invoke(point: TrainingPoint): Double = point.timestamp
    }

    private fun filterByTrim(
        training: Training,
        points: List<TrainingPoint>,
        startTrimSeconds: Int,
        endTrimSeconds: Int
    ): List<TrainingPoint> {
        // With no trim at all the input is returned as is, which also keeps a point at time 0 that
        // the exclusive lower bound would drop.
        if (startTrimSeconds == 0 && endTrimSeconds == 0) return points

        val (newDatesPair, newTotalTime, oldTotalTime) = trimRange(
            training, startTrimSeconds, endTrimSeconds
        )
        val (newStartDate, newEndDate) = newDatesPair
        // Unlike trim, an invalid range here leaves the points unfiltered instead of failing.
        if (newEndDate.before(newStartDate) || newTotalTime < 0) return points
        return filterPointsBetween(startTrimSeconds, oldTotalTime, points, TrimRangeTimestamp)
    }

    private object TrimRangeTimestamp : (TrainingPoint) -> Double {
        override fun invoke(point: TrainingPoint): Double {
            return point.timestamp
        }
    }
}
