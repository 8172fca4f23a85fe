/*
 * Builds per-gait and overall statistics for a training from location fixes and stride samples,
 * then writes them onto a Training. The constructor sorts locations by time, drops fixes with
 * negative speed, discards the whole stride estimation map if any value is negative, and turns
 * each stride sample into a GaitSegment. summarize must then run: it splits strides and locations
 * at pauses, computeStatistics fills counters, times and distances, calculateTurns adds turn and
 * track durations, and energy and transition data are set. Two parallel stat sets are kept:
 * gaitStats and newTotalStats use stride-based distance, while normalizedGaitStats and totalStats
 * use raw location distance and per-gait times scaled to fit the training duration.
 */
package training.summary

import android.location.Location
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.horse.HorseEnergyModel
import app.horse.RiderEnergyCalculator
import direction.DirectionAnalyzer
import elrelio.Gait
import location.stride.LocationCustom
import training.GaitSegment
import training.GaitData as GaitStats
import training.GaitTransitionCounter
import training.LatLongPoint
import training.StrideEstimate
import training.Training
import training.TrainingPause
import training.TrainingPoint
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * trainingDuration is compared with summed segment durations, so it must use the same time unit as
 * GaitSegment.duration; strideSamples is read again later for horse energy.
 */
class TrainingSummarizer(
    latLongs: List<LatLongPoint>,
    private val strideSamples: MutableList<TrainingPoint>,
    private val trainingDuration: Double,
    private val strideEstimations: HashMap<String, StrideEstimate>?
) {
    /**
     * strideLengthBetween increments this together with estimatedStrideCount on the same path, so
     * the two always end equal.
     */
    var detailedStrideCount = 0
    /**
     * Counts location pairs whose stride distance fell back to plain distanceTo.
     */
    var locationCount = 0
    /**
     * Counts location pairs whose distance came from speed times elapsed time.
     */
    var speedStrideCount = 0
    var estimatedStrideCount = 0

    private val crashlytics = FirebaseCrashlytics.getInstance()
    /**
     * The maps are LinkedHashMaps, so iteration follows Gait enum order. Both are prefilled for
     * every Gait in init, so the !! lookups elsewhere succeed for any gait.
     */
    private val normalizedGaitStats = LinkedHashMap<Gait, GaitStats>()
    private val gaitStats = LinkedHashMap<Gait, GaitStats>()

    /**
     * totalStats carries location-based distance, and newTotalStats carries stride-based distance.
     * Both use the same time and counter.
     */
    val totalStats = GaitStats()
    val newTotalStats = GaitStats()

    /**
     * Errors collected during summarizing; summarize appends them to the caller's list when one is
     * given.
     */
    public var summaryErrors = mutableListOf<SummarizerError>()

    /**
     * These three stay empty until summarize assigns them from the pause grouping.
     */
    private var strideCommonSegments = listOf<List<GaitSegment>>()
    private var pausedLocations = listOf<List<LocationCustom>>()
    private var pausedStrideSamples = listOf<GaitSegment>()

    private val distanceCalculator = DistanceCalculator()

    private var locations: List<LocationCustom> = listOf<LocationCustom>()
    /**
     * Null when the constructor found any negative estimation value, which forces every location
     * pair onto the speed or distanceTo fallback.
     */
    private var validStrideEstimations: HashMap<String, StrideEstimate>? = null
    private var strideSegments: MutableList<GaitSegment> = mutableListOf<GaitSegment>()

    init {
        // Prefill hashmap with empty GaitStats
        Gait.values().forEach { gaitStats[it] = GaitStats() }
        Gait.values().forEach { normalizedGaitStats[it] = GaitStats() }

        // Each fix takes its time from the point's timestamp, not from the Location's own time.
        var sample = latLongs.map {

            val location = it.location
            val timestamp = it.timestamp

            toGeoPoint(
                location,
                timestamp
            )
        }

        // crate a copy of locations sorted in right order
        val sortedLocations = sample.sortedWith(GeoTimeComparator())

        // check for unordered locations
        if (sortedLocations != sample) {
            // sortedWith is stable and keeps the same instances, so the copy differs only when
            // timestamps were out of order. The sorted copy is then used, and the problem is
            // reported without throwing.
            locations = sortedLocations
            crashlytics.recordException(Throwable("Locations in wrong order"))
        } else {
            locations = sample
        }

        // check if speed has any negative value
        val anyNegativeSpeed = locations.any { (it.speed ?: 0f) < 0f }
        // A null speed is treated as 0, so fixes without a speed are kept.
        if (anyNegativeSpeed) {
            // remove all instances with negative value
            locations = locations.filter { (it.speed ?: 0f) >= 0f }
            crashlytics.recordException(Throwable("Negative speed"))
        }

        // check if stride estimations contain negative value
        val anyNegativeStrideEstimationValue =
            strideEstimations?.values?.any { it.strideCount < 0 || it.strideLength < 0.0 } ?: false
        // One negative count or length in any gait drops the whole map. All keys and values are
        // attached to the report first.
        validStrideEstimations =
            if (anyNegativeStrideEstimationValue) {
                 strideEstimations?.forEach {
                     crashlytics.setCustomKey("${it.key} strideCount", it.value.strideCount)
                     crashlytics.setCustomKey("${it.key} strideLength", it.value.strideLength)
                 }
                crashlytics.recordException(Throwable("Negative stride estimations"))
                null
            } else {
                strideEstimations
            }

        // Group strideSamples into stride segments

        strideSamples.forEach {
            // One segment per sample, in the samples' order. findClosestStrideIndex and
            // countStepsInRange scan forward, so they depend on this order being by timestamp.
            strideSegments.add(
                GaitSegment(
                    it.duration,
                    it.timestamp,
                    it.gait
                )
            )
        }
    }

    /**
     * Reads pausedLocations and strideCommonSegments, so it only gives results after summarize has
     * assigned them. Overall turn and track totals go to totalStats only. Per-gait values are
     * copied into both gait maps.
     */
    private fun calculateTurns() {
        crashlytics.log("Started turns calculation")
        val directionAnalyzer = DirectionAnalyzer(pausedLocations, strideCommonSegments)

        totalStats.leftTurnsDuration = directionAnalyzer.summary.totalTurns.left
        totalStats.rightTurnsDuration = directionAnalyzer.summary.totalTurns.right

        totalStats.leftTracksDuration = directionAnalyzer.summary.totalTracks.left
        totalStats.rightTracksDuration = directionAnalyzer.summary.totalTracks.right

        for (turnsByGait in directionAnalyzer.summary.gaitTurns) {
            gaitStats[turnsByGait.key]!!.leftTurnsDuration = turnsByGait.value.left
            gaitStats[turnsByGait.key]!!.rightTurnsDuration = turnsByGait.value.right
            normalizedGaitStats[turnsByGait.key]!!.leftTurnsDuration = turnsByGait.value.left
            normalizedGaitStats[turnsByGait.key]!!.rightTurnsDuration = turnsByGait.value.right
        }

        for (result in directionAnalyzer.summary.gaitTracks) {
            gaitStats[result.key]!!.leftTracksDuration = result.value.left
            gaitStats[result.key]!!.rightTracksDuration = result.value.right
            normalizedGaitStats[result.key]!!.leftTracksDuration = result.value.left
            normalizedGaitStats[result.key]!!.rightTracksDuration = result.value.right
        }
    }

    /**
     * True only when the window holds some counted steps and every gait that has a nonzero count
     * has an estimation with more than 100 strides. A missing key counts as 0. Example: walk 0.4
     * and trot 0.2 with walk estimated at 150 and no trot entry gives false.
     */
    fun hasEnoughStrides(
        countedSteps: StepCounts,
        strideEstimations: HashMap<String, StrideEstimate>
    ): Boolean {
        val numWalk = strideEstimations[Gait.WALK.toString()]?.strideCount ?: 0
        val numTrot = strideEstimations[Gait.TROT.toString()]?.strideCount ?: 0
        val numCanter = strideEstimations[Gait.CANTER.toString()]?.strideCount ?: 0
        val numTolt = strideEstimations[Gait.TOLT.toString()]?.strideCount ?: 0

        var allStridesUsed =
            countedSteps.numWalk + countedSteps.numTrot + countedSteps.numCanter + countedSteps.numTolt > 0

        if (countedSteps.numTolt != 0.0) allStridesUsed = allStridesUsed && numTolt > 100
        if (countedSteps.numWalk != 0.0) allStridesUsed = allStridesUsed && numWalk > 100
        if (countedSteps.numTrot != 0.0) allStridesUsed = allStridesUsed && numTrot > 100
        if (countedSteps.numCanter != 0.0) allStridesUsed = allStridesUsed && numCanter > 100

        return allStridesUsed
    }

    /**
     * The counter is the number of pause-filtered segments, so each segment counts as one stride.
     */
    private fun computeStatistics() {
        totalStats.counter = pausedStrideSamples.size
        newTotalStats.counter = pausedStrideSamples.size

        for (segment in pausedStrideSamples) {
            // Raw time and counter are added to both maps. Only normalizedGaitStats is rescaled
            // below.
            val gait = Gait.fromIndex(segment.gait)

            gaitStats[gait]!!.counter += 1
            gaitStats[gait]!!.time += segment.duration
            normalizedGaitStats[gait]!!.counter += 1
            normalizedGaitStats[gait]!!.time += segment.duration
        }

        newTotalStats.time = trainingDuration
        totalStats.time = trainingDuration

        // We need to handle the error where the duration of the strides was longer than the duration of the training...
        // so we calculate a factor and re-calculate "total" time of normalizedGaitStats
        val durationOfAllStrides = normalizedGaitStats.values.sumOf { it.time }
        if (durationOfAllStrides > trainingDuration) {
            val factor = trainingDuration / durationOfAllStrides

            normalizedGaitStats.forEach { stats ->
                stats.value.time = if (!factor.isNaN() && !factor.isInfinite() && factor > 0) {
                    stats.value.time * factor
                } else {
                    0.0
                }
            }

            summaryErrors.add(SummarizerError("The step durations were longer than the training's endTime - startTime"))
        }

        // The clone is pruned by countStepsInRange, and nextStrideIndex only moves forward. Both
        // carry across tracks because tracks and segments are in time order.
        var trackSegmentsClone = pausedStrideSamples.toMutableList()
        var nextStrideIndex = 0

        // Distance is summed inside each pause-separated track only, so the gap across a pause is
        // never counted.
        for (locationTrack in pausedLocations) {
            val trailDistance = distanceCalculator.calculateDistance(locationTrack)
            totalStats.trailDistance += trailDistance
            newTotalStats.trailDistance += trailDistance

            for ((currentLocationIndex, locationA) in locationTrack.withIndex()) {
                // Only consecutive pairs inside a track are measured, and the last fix has no
                // partner.
                val checkedLocationB = locationTrack.getOrNull(currentLocationIndex + 1)
                    ?: // if our locationB isn't found, stop
                    break

                val stride = strideLengthBetween(
                    locationA,
                    checkedLocationB,
                    validStrideEstimations,
                    trackSegmentsClone
                )

                newTotalStats.distance += stride

                val locationsDistance = distanceBetween(locationA, checkedLocationB)
                totalStats.distance += locationsDistance

                // The whole pair distance goes to the gait of the segment closest in time to the
                // pair's first fix.
                if (pausedStrideSamples.isNotEmpty()) {
                    nextStrideIndex =
                        findClosestStrideIndex(nextStrideIndex, locationA.time)
                    val segment = pausedStrideSamples[nextStrideIndex]
                    val gait = Gait.fromIndex(segment.gait)
                    gaitStats[gait]!!.distance += stride
                    normalizedGaitStats[gait]!!.distance += locationsDistance
                }
            }
        }


        println("strideTag new total distance: ${newTotalStats.distance}")
        println("strideTag total distance: ${totalStats.distance}")
        println("strideTag new total time: ${newTotalStats.time}")
        println("strideTag total time: ${totalStats.time}")
        println("strideTag location: $locationCount, detailedStrides: $detailedStrideCount, speed: $speedStrideCount, had a strideEstimation?: $estimatedStrideCount")

        // pace is distance/time, stride is distance/counter, and beat is counter/time via the
        // nested division. Example: 20 strides in 25 gives a beat of 0.8. Gaits with no segments
        // get zeros because safeDivide returns 0.
        for (data in gaitStats.values) {
            data.pace = safeDivide(data.distance, data.time)
            data.stride = safeDivide(data.distance, data.counter.toDouble())
            data.beat = safeDivide(1.0, safeDivide(data.time, data.counter.toDouble()))
        }

        for (data in normalizedGaitStats.values) {
            data.pace = safeDivide(data.distance, data.time)
            data.stride = safeDivide(data.distance, data.counter.toDouble())
            data.beat = safeDivide(1.0, safeDivide(data.time, data.counter.toDouble()))
        }

        // The totals use trainingDuration as time, not the summed segment durations.
        newTotalStats.pace = safeDivide(newTotalStats.distance, newTotalStats.time)
        newTotalStats.stride = safeDivide(newTotalStats.distance, newTotalStats.counter.toDouble())
        newTotalStats.beat = safeDivide(
            1.0,
            safeDivide(newTotalStats.time, newTotalStats.counter.toDouble())
        )

        totalStats.pace = safeDivide(totalStats.distance, totalStats.time)
        totalStats.stride = safeDivide(totalStats.distance, totalStats.counter.toDouble())
        totalStats.beat = safeDivide(1.0, safeDivide(totalStats.time, totalStats.counter.toDouble()))
    }

    /**
     * Maps NaN and both infinities to 0 so energy values stay finite.
     */
    private fun nanToZero(value: Double): Double {
        return if (value.isNaN() || value.isInfinite()) {
            0.0
        } else {
            value
        }
    }

    /**
     * The original strideSamples are regrouped with the same pause splitting as the segments and
     * flattened before being added. The model's consumed feed is then read, with a non-finite
     * value becoming 0.
     */
    private fun calculateHorseEnergy(energyLogic: HorseEnergyModel, training: Training): Double {
        energyLogic.addTrainingPoints(
            TrainingPause.groupPointsDividedByPauses(
                training,
                strideSamples
            ) { it.timestamp }.flatten()
        )

        return nanToZero(energyLogic.consumedFeed)
    }

    /**
     * The NaN error is recorded once per summarizer, with the coordinates of the first pair that
     * produced it. The raw distance is still returned, even when it is NaN.
     */
    private fun distanceBetween(
        first: LocationCustom,
        second: LocationCustom
    ): Double {
        if (first.distanceTo(second).isNaN() && !summaryErrors.any { it.message == "[!]location distance NaN" }) {
            summaryErrors.add(
                SummarizerError(
                    "[!]location distance NaN",
                    mapOf(
                        Pair("firstLat", first.latitude.toString()),
                        Pair("firstLon", first.longitude.toString()),
                        Pair("secondLat", second.latitude.toString()),
                        Pair("secondLon", second.longitude.toString()),
                    )
                )
            )
        }

        return (first.distanceTo(second))
    }

    /**
     * Uses three fallbacks. If either accuracy is above 20 m (a null accuracy counts as 1000) and
     * estimations exist with enough strides, it returns the fractional step counts times the
     * per-gait stride lengths. For example, 2.5 walk steps at 1.6 m gives 4.0 m. Otherwise, with a
     * speed, it returns speed times elapsed time: 3 m/s over 2 gives 6 m. Otherwise it returns
     * distanceTo.
     */
    private fun strideLengthBetween(
        first: LocationCustom,
        second: LocationCustom,
        strideEstimations: HashMap<String, StrideEstimate>?,
        trackSegmentsClone: MutableList<GaitSegment>
    ): Double {
        val accuracyA = first.accuracy ?: 1000f
        val accuracyB = second.accuracy ?: 1000f

        // accuracy threshold in meters
        val accuracyTooLow = accuracyA > 20.0 || accuracyB > 20.0

        // countStepsInRange is called only here, so the shared clone is pruned only for
        // low-accuracy pairs.
        if (accuracyTooLow && strideEstimations != null) {
            val stepsInRange = countStepsInRange(
                first.time,
                second.time,
                trackSegmentsClone
            )

            if (hasEnoughStrides(stepsInRange, strideEstimations)) {
                estimatedStrideCount++
                val walkStrideLength = strideEstimations[Gait.WALK.toString()]?.strideLength ?: 0.0
                val trotStrideLength = strideEstimations[Gait.TROT.toString()]?.strideLength ?: 0.0
                val canterStrideLength =
                    strideEstimations[Gait.CANTER.toString()]?.strideLength ?: 0.0
                val toltStrideLength = strideEstimations[Gait.TOLT.toString()]?.strideLength ?: 0.0

                val walkRange = stepsInRange.numWalk * walkStrideLength
                val trotRange = stepsInRange.numTrot * trotStrideLength
                val canterRange = stepsInRange.numCanter * canterStrideLength
                val toltRange = stepsInRange.numTolt * toltStrideLength

                detailedStrideCount++
                return walkRange + trotRange + canterRange + toltRange
            }
        }

        val speed = first.speed

        if (accuracyTooLow && speed != null) {
            speedStrideCount++
            return speed * (second.time - first.time)
        }

        locationCount++

        return (first.distanceTo(second))
    }

    /**
     * Walks forward from the previous index while the next segment's timestamp is no farther from
     * the given time, and stops at the first local minimum. Example: timestamps 10, 11, 12 and
     * time 11.4 from index 0 returns 1. It never moves backward, and it returns the last index
     * once the start reaches it.
     */
    private fun findClosestStrideIndex(
        strideTimeIndex: Int,
        location: Double
    ): Int {
        val lastIndex = pausedStrideSamples.size - 1
        if (strideTimeIndex >= lastIndex) {
            return lastIndex
        }

        var strideTime: Int = strideTimeIndex

        for (i in strideTimeIndex until lastIndex) {
            val strideTimeDiff = abs(
                pausedStrideSamples[i].timestamp - location
            )
            val nextStrideTimeDiff = abs(
                pausedStrideSamples[i + 1].timestamp - location
            )

            if (nextStrideTimeDiff > strideTimeDiff) {
                break
            }

            strideTime += 1
        }
        return strideTime
    }

    /**
     * Any denominator that is not positive, including NaN, yields 0 instead of a division.
     */
    private fun safeDivide(numerator: Double, denominator: Double): Double {
        return when {
            denominator > 0.0 -> numerator / denominator
            else -> 0.0
        }
    }

    /**
     * Each segment covers the span from timestamp minus duration to timestamp, and only the part
     * overlapping the window is counted. Example: window 10–12 and a segment ending at 11 with
     * duration 2 overlaps from 10 to 11, which adds 0.5. Gaits other than the four listed are
     * ignored.
     */
    private fun countStepsInRange(
        timeStart: Double,
        timeEnd: Double,
        tracklistCopy: MutableList<GaitSegment>
    ): StepCounts {
        // Count how many steps of each gate where executed in the given time frame
        var numWalk = 0.0
        var numTrot = 0.0
        var numCanter = 0.0
        var numTolt = 0.0

        // Iterates over a snapshot so that removals from the shared list do not disturb the loop.
        val tracklistCopy2 = tracklistCopy.toList()

        for (i in tracklistCopy2) {

            val currentStrideTime = i.timestamp
            val currentStepStart = i.timestamp - i.duration

            // stop once a stride started after the location segment ended
            if (currentStepStart > timeEnd) break

            // drop strides that ended before the location segment started
            if (currentStrideTime < timeStart) {
                // Removing the segment from the shared list means later windows skip it. This
                // relies on windows being requested in increasing time.
                tracklistCopy.remove(i)
                continue
            }

            // correctly handle steps that started before a window started
            val stepStartInRange = max(currentStepStart, timeStart)

            // build a percentage of the full step that takes place within the given time window
            val localStepDuration = min(currentStrideTime, timeEnd) - stepStartInRange

            // Determine percentage of a full step that takes place in our requested location segment
            val rangeStepPercentage = localStepDuration / i.duration

            when (Gait.fromIndex(i.gait)) {
                Gait.WALK -> {
                    numWalk += rangeStepPercentage
                }
                Gait.TROT -> {
                    numTrot += rangeStepPercentage
                }
                Gait.CANTER -> {
                    numCanter += rangeStepPercentage
                }
                Gait.TOLT -> {
                    numTolt += rangeStepPercentage
                }
                else -> {
                    // do nothing for other gaits
                }
            }

            // discard tracksegment instance if the whole segment was used in the range
            if (rangeStepPercentage == 1.0) {
                // Fully used segments are removed. Partially overlapping ones stay so the next
                // window can count their remainder.
                tracklistCopy.remove(i)
            }
        }

        return StepCounts(
            numWalk,
            numTrot,
            numCanter,
            numTolt
        )
    }

    /**
     * Fractional step counts per gait, since segments can straddle window edges.
     */
    data class StepCounts(
        val numWalk: Double,
        val numTrot: Double,
        val numCanter: Double,
        val numTolt: Double
    )

    /**
     * Orders fixes by ascending time.
     */
    class GeoTimeComparator : Comparator<LocationCustom> {
        override fun compare(a: LocationCustom, b: LocationCustom): Int {
            return compareValues(a.time, b.time)
        }
    }

    /**
     * The time parameter replaces the Location's own time. Other fields are copied as given.
     */
    private fun toGeoPoint(location: Location, time: Double): LocationCustom {
        return LocationCustom(
            location.accuracy,
            location.speed,
            location.latitude,
            location.longitude,
            time,
            location.altitude,
            location.bearing,
            location.verticalAccuracyMeters
        )
    }


    /**
     * The pause grouping must come before computeStatistics and calculateTurns, which read the
     * grouped lists. Stats are added with +=, so a second call adds onto the first results.
     */
    fun summarize(
        training: Training,
        energyValues: EnergyValues,
        segmentStatsSummaryChecker: MutableList<SummarizerError>?
    ) {
        strideCommonSegments =
            TrainingPause.groupPointsDividedByPauses(training, strideSegments) { it.timestamp }

        pausedStrideSamples = strideCommonSegments.flatten()

        pausedLocations =
            TrainingPause.groupPointsDividedByPauses(training, locations) { it.time }

        computeStatistics()

        calculateTurns()

        // Horse energy is 0.0 when no model is supplied.
        training.horseEnergyMj = energyValues.energyLogic?.let { calculateHorseEnergy(it, training) }
            ?: 0.0

        // Rider energy uses normalizedGaitStats, whose times fit the training duration.
        val riderEnergyCalc = RiderEnergyCalculator(
            normalizedGaitStats,
            energyValues.userWeight
        )

        training.riderEnergy = nanToZero(riderEnergyCalc.totalEnergy())

        // Log non turns edge case
        if (totalStats.leftTurnsDuration == 0.0 && totalStats.rightTurnsDuration == 0.0 && totalStats.distance > 500) {
            crashlytics.setCustomKey("trainingId", training.id)
            crashlytics.setCustomKey("totalDuration", totalStats.time)
            crashlytics.setCustomKey("totalDistance", totalStats.distance)
            crashlytics.recordException(Throwable("There were not turns on training and the distance was more then 500m"))
        }

        // The New fields receive the stride-based gaitStats maps, including jumps. The plain
        // fields below receive the normalized maps and totalStats.
        training.standNew = gaitStats[Gait.STAND] ?: GaitStats()
        training.walkNew = gaitStats[Gait.WALK] ?: GaitStats()

        training.trotNew = gaitStats[Gait.TROT] ?: GaitStats()
        training.canterNew = gaitStats[Gait.CANTER] ?: GaitStats()

        training.toltNew = gaitStats[Gait.TOLT] ?: GaitStats()
        training.jumpsNew = gaitStats[Gait.JUMP] ?: GaitStats()
        training.unknownNew = gaitStats[Gait.UNKNOWN] ?: GaitStats()

        training.totalNew = newTotalStats

        training.stand = normalizedGaitStats[Gait.STAND] ?: GaitStats()
        training.walk = normalizedGaitStats[Gait.WALK] ?: GaitStats()

        training.trot = normalizedGaitStats[Gait.TROT] ?: GaitStats()
        training.canter = normalizedGaitStats[Gait.CANTER] ?: GaitStats()

        training.tolt = normalizedGaitStats[Gait.TOLT] ?: GaitStats()
        training.unknown = normalizedGaitStats[Gait.UNKNOWN] ?: GaitStats()

        training.total = totalStats

        // Transitions are counted from the pause-separated segment groups, not the flattened list.
        val transitionData =
            GaitTransitionCounter().fromStrideCommonSegments(strideCommonSegments)

        training.transitionData = transitionData

        if (segmentStatsSummaryChecker != null) {
            segmentStatsSummaryChecker.addAll(summaryErrors)
        }
    }

    /**
     * Both fields are optional: a null model skips horse energy, and userWeight is passed
     * unchanged to RiderEnergyCalculator.
     */
    data class EnergyValues(
        val energyLogic: HorseEnergyModel?,
        val userWeight: Double?
    )

    /**
     * extra holds optional context, such as the coordinates recorded for a NaN distance.
     */
    data class SummarizerError(val message: String, val extra: Map<String, String>? = null)
}
