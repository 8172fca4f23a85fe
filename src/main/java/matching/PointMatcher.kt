package matching

import location.stride.LocationCustom

/**
 * Session store of a training's location fixes. A fix is kept when it is later than the last kept
 * one and its accuracy is not worse than MAX_ACCURACY metres; every fix counts towards accuracy().
 */
class PointMatcher {
    private val locations = ArrayList<LocationCustom>()
    private val pending = ArrayList<LocationCustom>()
    private var accuracySum = 0.0
    private var accuracyCount = 0

    /**
     * Returns the location when it is kept, null otherwise.
     */
    @Synchronized
    fun addPoint(location: LocationCustom): LocationCustom? {
        location.accuracy?.let {
            accuracySum += it
            accuracyCount++
        }
        val last = locations.lastOrNull()
        if (last != null && location.time <= last.time) return null
        if ((location.accuracy ?: 0f) > MAX_ACCURACY) return null
        locations.add(location)
        pending.add(location)
        return location
    }

    /**
     * Mean accuracy in metres of the fixes seen so far, 0 when none had one.
     */
    @Synchronized
    fun accuracy(): Double {
        return if (accuracyCount == 0) 0.0 else accuracySum / accuracyCount
    }

    /**
     * The locations kept since the previous call.
     */
    @Synchronized
    fun processedLocations(): List<LocationCustom> {
        val processed = ArrayList(pending)
        pending.clear()
        return processed
    }

    @Synchronized
    fun allLocations(): List<LocationCustom> {
        return ArrayList(locations)
    }

    companion object {
        const val MAX_ACCURACY = 100f
    }
}
