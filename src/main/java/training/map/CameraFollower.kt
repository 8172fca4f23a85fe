/*
 * Keeps a map camera centred on incoming location fixes while following is on, and draws a
 * finished track as one line. A camera move caused by a user gesture turns following off, and the
 * follow button toggles it and swaps between its filled and stroke icons. Each fix is stored in
 * lastLocation, so turning following back on can jump straight to it. Every move uses the current
 * bearing, a fixed zoom and no tilt.
 */
package training.map

import android.app.Activity
import android.location.Location
import android.view.View
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import location.stride.LocationCustom

class CameraFollower(
    private val activity: Activity,
    private val map: GoogleMap,
    private val followButton: ImageButton
) {
    private var following = true
    /**
     * Read on every camera move, so a new value takes effect with the next fix or follow click.
     */
    var bearing = 0.0
    private var lastLocation: Location? = null

    init {
        val uiSettings = map.uiSettings
        // The built-in location and compass buttons are hidden, which leaves the follow button as
        // the way to recentre.
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.isCompassEnabled = false
        // A camera move started by a user gesture turns following off and switches the button to
        // its stroke icon.
        map.setOnCameraMoveStartedListener { reason ->
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) onCameraMove()
        }
        followButton.setOnClickListener { onFollowClick(it) }
    }

    private fun onCameraMove() {
        following = false
        followButton.setImageResource(R.drawable.ic_follow_location_stroke)
    }

    private fun onFollowClick(v: View?) {
        following = !following
        // Turning following back on jumps at once to the last stored fix. Before any fix has
        // arrived, the camera stays where it is.
        if (following) {
            lastLocation?.let(::moveCameraTo)
        }
        followButton.setImageResource(
            if (following) R.drawable.ic_follow_location_filled
            else R.drawable.ic_follow_location_stroke
        )
    }

    fun drawTrack(locations: List<LocationCustom>) {
        val polyline = PolylineOptions()

        val builder = LatLngBounds.Builder()
        for (l in locations) {
            // Width and colour are set again for each point with the same values. The polyline is
            // added to the map once, after the loop.
            polyline.add(LatLng(l.latitude, l.longitude)).width(20f)?.color(
                ContextCompat.getColor(
                    App.instance, R.color.colorPrimary
                )
            )
            builder.include(LatLng(l.latitude, l.longitude))
        }
        map.addPolyline(polyline)
    }

    fun onLocationUpdate(location: Location) {
        lastLocation = location
        if (following) {
            moveCameraTo(location)
        }
    }

    private fun moveCameraTo(location: Location) {
        val camPos = CameraPosition(
            LatLng(location.latitude, location.longitude), // center
            18f,               // zoom
            0f,                      // tilt
            bearing.toFloat()        // bearing
        )
        map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos))
    }
}
