package app.sensing

/**
 * Holds the latest compass heading, in degrees clockwise from north (0 to 360), and passes it to
 * the heading listeners of MotionHub.
 */
class HeadingTracker {
    var heading: Double? = null
        private set

    fun updateHeading(azimuth: Double) {
        heading = azimuth
        MotionHub.listeners().toList().forEach { it.onMotionValue(azimuth) }
    }

    companion object {
        val instance = HeadingTracker()
    }
}
