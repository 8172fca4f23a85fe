package tracking

import android.location.Location

/**
 * A location fix with the time it was taken, in seconds.
 */
data class TimestampedLocation(val timestamp: Double, val location: Location)
