/*
 * Turns segmented location fixes and stride segments into one DirectionPoint per fix, then sums
 * turning time per gait. Both inputs are flattened. TurnDetector reads bearings across the
 * flattened locations, while GaitClassifier walks the flattened strides with its own cursor. So
 * the points must be built once, in time order. TurnSummarizer then sums the points' durations
 * into right and left totals.
 */
package direction

import com.google.firebase.crashlytics.FirebaseCrashlytics
import elrelio.Gait
import location.stride.LocationCustom
import training.GaitSegment

/**
 * Accepts a list of location segments and a list of stride segments; the strides
 * are used to classify the gait.
 * For each LocationPoint, create a DirectionPoint whose attributes are determined by
 * comparing current LocationPoint and previous LocationPoint.
 * The DirectionResults is calculated from the list of DirectionPoint.
 */
class DirectionAnalyzer(
        val locationSegments: List<List<LocationCustom>>, val strideSegments: List<List<GaitSegment>>
) {
    private val locations = locationSegments.flatten()
    private val turnDetector = TurnDetector(
            locations
    )
    private val locationHolder = LocationHolder(
            locations
    )

    private val crashlytics = FirebaseCrashlytics.getInstance()
    private val gaitClassifier = GaitClassifier(strideSegments.flatten())
    /**
     * This must stay after turnDetector and gaitClassifier, because Kotlin runs property
     * initializers from top to bottom and buildDirectionPoints uses both.
     */
    private val directionPoints = buildDirectionPoints()

    init {
        crashlytics.log("DirectionPoints created, size: ${directionPoints.size}")
    }

    val summary = TurnSummarizer(directionPoints).results

    // For each LocationPoint, map to a DirectionPoint
    private fun buildDirectionPoints(): List<DirectionPoint> {
        val points = mutableListOf<DirectionPoint>()
        fillPoints(points)
        return points
    }

    private fun directionAt(index: Int, location: LocationCustom): Direction {
        // Elvis binds tighter than >, so a null speed counts as 0 and never passes 0.7. Here index
        // is the position in the flattened list, so only the very first fix overall is excluded by
        // index > 0.
        val movedEnough = index > 0 && location.speed ?: 0f > 0.7f
        return if (movedEnough)
            turnDetector.turnAt(index).let { if (it.isTurn()) it else Direction.UNKNOWN }
        else Direction.UNKNOWN
    }

    private fun fillPoints(points: MutableList<DirectionPoint>) {
        var offset = 0
        for (repeat: List<LocationCustom> in locationSegments) {
            repeat.forEachIndexed { index, location ->
                if (index > 0) {
                    // Adding offset turns the segment-local index into the flattened index that
                    // TurnDetector expects.
                    val dir = directionAt(offset + index, location)
                    val seconds = repeat[index].time - repeat[index - 1].time
                    val gaitType = gaitClassifier.classifyGait(
                            repeat[index].time, repeat[index - 1].time
                    )
                    val point = DirectionPoint(
                            seconds, gaitType, index, location, dir, null
                    )
                    points.add(point)
                } else {
                    // The first fix of each segment has no predecessor, so it gets zero duration,
                    // STAND and START instead of a classified gait and turn.
                    points.add(
                            DirectionPoint(
                                    gait = Gait.STAND, locationIndex = index, location = location,
                                    direction = Direction.START
                            )
                    )
                }
            }
            offset += repeat.size
        }
    }

    data class DirectionPoint(
            var duration: Double = 0.0,
            var gait: Gait,
            var locationIndex: Int,
            var location: LocationCustom,
            var direction: Direction,
            var tracks: Direction? = null
    )
}
