package training.summary

import location.stride.LocationCustom

/**
 * Length of a track: the sum of the distances between its successive locations, in metres.
 */
class DistanceCalculator {
    fun calculateDistance(track: List<LocationCustom>): Double {
        var distance = 0.0
        for (i in 1 until track.size) {
            val step = track[i - 1].distanceTo(track[i])
            if (!step.isNaN()) distance += step
        }
        return distance
    }
}
