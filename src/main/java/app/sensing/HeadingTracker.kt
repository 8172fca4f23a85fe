package app.sensing

/**
 * Holds the latest compass heading, in degrees clockwise from north (0 to 360).
 */
class HeadingTracker {
    var heading: Double? = null
        private set

    fun updateHeading(azimuth: Double) {
        heading = azimuth
    }

    companion object {
        val instance = HeadingTracker()
    }
}
