package app.sensing

import android.location.Location
import android.location.LocationListener
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.tracking.TrainingLocationProcessor
import timing.TimeOffsetCalculator
import tracking.TimestampedLocation

/**
 * Receives location updates and informs the registered listeners.
 * Locations with valid coordinates and an accuracy are passed on to the recorder.
 *  */
object LocationHub {
    val listeners = mutableListOf<LocationListener>()
    var recorder = TrainingLocationProcessor()
    var nanLogSuppressed: Boolean = false
    private val locationBuffer = LocationBuffer()
    private var timeOffsetCalculator: TimeOffsetCalculator? = null

    /**
     * The locations passed on since the current tracking session started.
     */
    class LocationBuffer {
        private val locations = ArrayList<Location>()

        fun locations(): ArrayList<Location> {
            return locations
        }
    }

    fun locationBuffer(): LocationBuffer {
        return locationBuffer
    }

    /**
     * Called when tracking starts, so it also empties the location buffer.
     */
    fun setTimeOffsetCalculator(calculator: TimeOffsetCalculator) {
        timeOffsetCalculator = calculator
        locationBuffer.locations().clear()
    }

    fun dispatchLocation(location: Location) {
        val currentTime = AppUtils.nanosToSeconds(location.elapsedRealtimeNanos)

        // Coordinates with NaN never reach listeners or the recorder; they are only reported,
        // unless nanLogSuppressed is set.
        if (!location.latitude.isNaN() && !location.longitude.isNaN()) {
            if (location.hasAccuracy()) {
                val tl = TimestampedLocation(currentTime, location)
                // Listeners get the raw Location. The recorder gets a copy stamped from
                // elapsedRealtimeNanos, which counts from boot and is not moved by wall-clock
                // changes.
                locationBuffer.locations().add(location)
                listeners.forEach { it.onLocationChanged(location) }
                recorder.addLocation(tl)
            } else {
                CrashReporter.log("Location has no accuracy" + location.elapsedRealtimeNanos)
            }
        } else if (!nanLogSuppressed) {
            CrashReporter.recordNonFatal(Throwable("NaN coordinate"), mapOf("lat" to location.latitude, "lon" to location.longitude))
        }
    }
}
