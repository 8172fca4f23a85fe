package training

import android.location.Location
import com.google.firebase.firestore.Exclude
import location.stride.LocationCustom

class LatLongPoint
{
    var altitude: Double? = null
    var latitude = 0.0
    var longitude = 0.0
    // accuracy in meters
    var p: Float? = null
    // speed in meters per second
    var s: Float? = null
    var timestamp = 0.0

    val location: Location get() {
        val l = Location("Loc")
        // A null field is skipped, so the returned Location reports no altitude, accuracy or speed
        // for it.
        altitude?.let { l.altitude = it }
        p?.let { l.accuracy = it }
        s?.let { l.speed = it }
        l.latitude = latitude
        l.longitude = longitude
        return l
    }

    // Not a stored property, keep it out of the Firestore mapping
    @Exclude
    fun setWithLocation(l:Location){
        latitude = l.latitude
        longitude = l.longitude.toDouble()
        timestamp = l.time.toDouble()
        // Optional values are copied only when present; otherwise the previous altitude, speed and
        // accuracy are kept rather than cleared.
        if (l.hasAltitude())
            altitude = l.altitude
        if (l.hasSpeed())
            s = l.speed
        if (l.hasAccuracy())
            p = l.accuracy
    }

    // Not a stored property, keep it out of the Firestore mapping
    @Exclude
    fun setWithLocationCustom(l:LocationCustom){
        latitude = l.latitude
        longitude = l.longitude
        timestamp = l.time
        altitude = l.altitude
        s = l.speed
        p = l.accuracy
    }
}
