package smoothing

import location.stride.LocationCustom

/**
 * A point counts when its coordinates are real and it has an accuracy no worse than MAX_ACCURACY
 * metres.
 */
object LocationValidator {
    const val MAX_ACCURACY = 100f

    fun isValid(point: LocationCustom): Boolean {
        val accuracy = point.accuracy ?: return false
        return point.latitude in -90.0..90.0 && point.longitude in -180.0..180.0 && accuracy <= MAX_ACCURACY
    }
}
