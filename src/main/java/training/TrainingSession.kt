/*
 * Accumulates a session's location track as LatLongPoint entries built from raw values, an Android
 * Location or a LocationCustom; the add helpers carry Jackson and Firestore exclusion annotations
 * so those mappers skip them.
 */
package training

import android.location.Location
import com.fasterxml.jackson.annotation.JsonIgnore
import com.google.firebase.firestore.Exclude
import location.stride.LocationCustom

class TrainingSession {
    var id: String? = null
    var latlong: MutableList<LatLongPoint> = mutableListOf()
    var gps_quality: Int = 0
    var training_points: MutableList<TrainingPoint> = mutableListOf()

    @JsonIgnore
    @Exclude
    fun addLatlong(
        lat: Double,
        long: Double,
        timestamp: Double,
        altitude: Double
    ) {
        latlong.add(
            LatLongPoint().apply {
                this.latitude = lat
                this.longitude = long
                this.timestamp = timestamp
                this.altitude = altitude
            })
    }

    @JsonIgnore
    @Exclude
    fun addLatlongWithLoc(location: Location?) {
        val point = LatLongPoint()
        // A null location throws here, before anything is appended.
        point.setWithLocation(location!!)
        latlong.add(point)
    }

    @JsonIgnore
    @Exclude
    fun addLatlongWithLocCustom(location: LocationCustom?) {
        val point = LatLongPoint()
        point.setWithLocationCustom(location!!)
        latlong.add(point)
    }

    /**
     * Computed on each read as a new list without the points whose latitude or longitude is NaN;
     * latlong itself is unchanged.
     */
    val nonNanLatlongs get() = latlong.filter { point -> !point.longitude.isNaN() && !point.latitude.isNaN() }.toMutableList()
}
