package smoothing

import location.stride.LocationCustom

/**
 * Exponential smoothing of positions: each result keeps previousWeight of the previous result and
 * takes the rest from the new point, so 0 passes points through unchanged.
 */
class LocationSmoother(private val previousWeight: Float) {
    private var previous: LocationCustom? = null

    fun smooth(point: LocationCustom): LocationCustom {
        val last = previous
        val smoothed = if (last == null) point else LocationCustom(
            point.accuracy,
            point.speed,
            last.latitude * previousWeight + point.latitude * (1 - previousWeight),
            last.longitude * previousWeight + point.longitude * (1 - previousWeight),
            point.time,
            point.altitude,
            point.bearing,
            point.verticalAccuracyMeters
        )
        previous = smoothed
        return smoothed
    }
}
