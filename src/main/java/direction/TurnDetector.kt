package direction

import location.stride.LocationCustom
import kotlin.math.PI
import kotlin.math.atan

class TurnDetector(val locationList: List<LocationCustom>) {

    /**
     * Radians in [0, 2π) from the latitude axis toward increasing longitude; Δlat=-1, Δlong=1
     * gives -π/4+π = 3π/4. Equal latitudes give π/2 (east), 3π/2 (west) or 0 (no move), avoiding division by zero.
     */
    private fun bearingBetween(lat1: Double, long1: Double, lat2: Double, long2: Double): Double? {
        val bearing: Double = if (lat2 - lat1 == 0.0)
            if (long2 > long1) PI / 2 else if (long2 < long1) 3 * PI / 2 else 0.0
        else
            atan((long2 - long1) / (lat2 - lat1))

        return if (lat2 < lat1) bearing + PI
        else if (bearing < 0) bearing + TWO_PI
        else bearing
    }

    fun turnAt(index: Int): Direction {

        // The window reads index-4 through index+3; this keeps both ends in range.
        if (locationList.size < index + 5 || index < 5) return Direction.START

        var timeBetweenLocations = locationList[index].time - locationList[index - 1].time
        // Gaps above 6 between fixes yield UNKNOWN.
        if (6 < timeBetweenLocations) return Direction.UNKNOWN

        val bearings = mutableListOf<Double>()
        val bearingDeltas = mutableListOf<Double>()

        // Get Current LocationPoint along with previous 4 and next 3
        // to create 7 bearings
        for (i in 0..6) {
            val location1 = locationList[index + i - 4]
            val location2 = locationList[index + i - 3]
            val bearing = bearingBetween(
                location1.latitude, location1.longitude,
                location2.latitude, location2.longitude
            )!!
            bearings.add(bearing)
        }

        // For the 7 bearings, now create 6 bearing deltas
        for (i in 0..5) {
            bearingDeltas.add(angleDelta(bearings[i + 1], bearings[i]))
        }

        // Count how many right or left turns are in the bearing deltas
        var rightTurnCount = 0
        var leftTurnCount = 0
        for (bearingDelta: Double in bearingDeltas) {
            if (bearingDelta > THRESHOLD) rightTurnCount++
            if (bearingDelta < -THRESHOLD) leftTurnCount++
        }

        // At least 3 of the 6 deltas must pass 0.15 rad the same way.
        val isRightTurn = rightTurnCount >= 3
        val isLeftTurn = leftTurnCount >= 3

        // If the second delta is straight, we are walking straight ahead (forward)
        val middleDelta = bearingDeltas[1]
        return when {
            middleDelta < THRESHOLD && middleDelta > -THRESHOLD -> Direction.FORWARD
            isLeftTurn && middleDelta < -THRESHOLD -> Direction.LEFT
            isRightTurn && middleDelta > THRESHOLD -> Direction.RIGHT
            else -> Direction.UNKNOWN
        }
    }

    /**
     * Corrects wrap across 0: 0.1 after 6.2 gives about +0.18, 6.2 after 0.1 about -0.18.
     */
    private fun angleDelta(bearing1: Double, bearing2: Double): Double {
        return when {
            bearing1 > 3 * PI / 2 && bearing2 < PI / 2 -> -(TWO_PI - (bearing1 - bearing2))
            bearing1 < PI / 2 && bearing2 > 3 * PI / 2 -> (bearing1 - bearing2 + TWO_PI)
            else -> (bearing1 - bearing2)
        }
    }

    companion object {
        const val THRESHOLD = 0.15
        const val TWO_PI = 2 * PI
    }
}
