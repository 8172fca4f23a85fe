/*
 * Lets the user move a stable's position on a Google map and saves the new coordinates and a
 * reverse-geocoded address. onCreate loads the stable from DataCache using the "stableID" intent
 * extra and starts the map load. onResume sets selectedLocation from the stable's stored
 * coordinates. onMapReady draws a marker there only if selectedLocation is already set, then asks
 * for location permission so the camera can move to the device. Confirming takes the camera centre
 * as the new location, writes it to the remote stable document and the cache, sets the result and
 * finishes.
 */
package horse.schvung.equilab.settings.stable

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.ui.binding.ActivityStableChangeLocBinding
import app.ui.binding.IntroChangeLocationBinding
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import horse.schvung.equilab.R
import horse.schvung.equilab.TrainingStarter
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.network.DataCache
import training.map.GaitRouteRenderer
import java.io.IOException
import java.util.Locale

/**
 * Screen for moving a stable's location; the buttons switch between showing the saved location and
 * picking a new one from the map centre.
 */
class StableChangeLocActivity : AppCompatActivity(), OnMapReadyCallback {


    /**
     * Stays null until onMapReady, so confirming before then reads no camera target and finishes
     * without saving anything.
     */
    private var map: GoogleMap? = null

    // horse stable info
    private lateinit var stable: Stable

    // lat and lon of new map target
    private var selectedLocation: LatLng? = null

    /**
     * Holds the most recently added marker; resetLocation hides only this one, and saveLocation
     * overwrites the reference.
     */
    private var marker: Marker? = null

    private lateinit var binding: ActivityStableChangeLocBinding
    private lateinit var contentBinding: IntroChangeLocationBinding

    val stableRequestCode = 26001

    // Permissions request code
    private val permissionRequestCode = 15

    /**
     * Custom result codes are passed to setResult instead of RESULT_OK or RESULT_CANCELED, so the
     * caller must compare against these exact values.
     */
    private val resultOkCode = 24003

    private val resultCancelCode = 20502

    /**
     * Only the localized message is copied into a new Throwable, so the reported error carries
     * this method's stack rather than the original one.
     */
    private fun reportFailure(err: Exception) {
        CrashReporter.recordNonFatal(Throwable(
            "Failed to change stable loc, Reason: " + err.localizedMessage
        ))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityStableChangeLocBinding.inflate(layoutInflater)
        contentBinding = binding.contentStableChange

        setContentView(binding.root)

        setupClickListeners()

        // initialize the map fragment and get the map
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.mapStables) as SupportMapFragment?
        mapFragment?.getMapAsync(this)


        // A missing extra or a cache miss both end in finish(). Calling finish() inside onCreate
        // skips onResume, so the lateinit stable is never read there uninitialised.
        val stableID = intent.getStringExtra("stableID")
        if (stableID != null) {
            val stables = DataCache.getInstance().loadStables()

            val cachedStable = stables?.get(stableID)

            if (cachedStable == null) {
                CrashReporter.recordNonFatal(
                    Throwable("Stable did not exist in cache"),
                    mapOf("stableID" to stableID)
                )
                finish()
            } else {
                stable = cachedStable
            }
        } else {
            CrashReporter.recordNonFatal(Throwable("no stable id existed"))
            finish()
        }
    }

    @Override
    override fun onMapReady(googleMap: GoogleMap) {
        // remember the map
        map = googleMap

        val uiSettings = googleMap.uiSettings

        uiSettings.isCompassEnabled = false
        uiSettings.isMapToolbarEnabled = false
        uiSettings.isRotateGesturesEnabled = false

        // Both sizes are 17dp, so the icon is square; createScaledBitmap takes the width
        // (iconSize) before the height (markerSize).
        val markerSize = AppUtils.dpToPx(17)
        val iconSize = AppUtils.dpToPx(17)

        if (selectedLocation != null) {
            // Scale the drawable
            val ogBitmap = ContextCompat.getDrawable(this, R.drawable.stable_marker_new) as BitmapDrawable?
            if (ogBitmap != null) {
                // Passing false turns off filtering, so the marker bitmap is scaled without
                // smoothing.
                val resizedBitmap = Bitmap.createScaledBitmap(ogBitmap.bitmap, iconSize, markerSize, false)
                val markerOptions = MarkerOptions()
                    .position(selectedLocation!!)
                    .title(stable.name)
                    .icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap))
                // Uses the stable's name as the title, unlike the untitled marker that
                // saveLocation adds.
                marker = map?.addMarker(markerOptions)
            }
        }

        // Runs after the marker is placed, so the camera may then move to the device's last
        // location even when a saved location exists.
        requestLocation()
    }

    /**
     * Each step runs only from the previous step's callback: first the permission, then the
     * location settings, then centring the map at zoom 16. The location passed to the callback is
     * ignored.
     */
    fun requestLocation() {
        val trainingStarter = TrainingStarter()
        trainingStarter.requestLocationPermission(this) {
            trainingStarter.checkLocationSettings(this) {
                GaitRouteRenderer.fetchLastLocation(
                    map,
                    16,
                    object : GaitRouteRenderer.LocationCallback2 {
                        override fun onLocation(location: Location?) {}
                    }
                )
            }
        }
    }
    /**
     * The new location is the camera target, the point at the centre of the visible map, not a
     * tapped point.
     */
    private fun saveLocation() {
        contentBinding.stableCenterChangeImage.visibility = View.GONE
        val target = map?.cameraPosition?.target
        selectedLocation = target

        val markerSize = AppUtils.dpToPx(17)
        val iconSize = AppUtils.dpToPx(17)

        val location = selectedLocation
        if (location != null) {
            // Place a marker at the new map target
            val ogBitmap = ContextCompat.getDrawable(this, R.drawable.stable_marker_new) as BitmapDrawable?
            if (ogBitmap != null) {
                val resizedBitmap = Bitmap.createScaledBitmap(ogBitmap.bitmap, iconSize, markerSize, false)
                val markerOptions = MarkerOptions()
                    .position(location)
                    .title("")
                    .icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap))
                // The previous marker is not removed here; only the reference moves to the new
                // marker.
                marker = map?.addMarker(markerOptions)
                marker?.isVisible = true
            }

            // Fill in the stable's address from the new location
            val lat = location.latitude
            val lon = location.longitude

            // Asks for at most one result and reads only the first address. On an IOException or
            // an empty result, the address fields keep their old values, but lat and lon are still
            // updated below.
            val geocoder = Geocoder(this, Locale.getDefault())
            try {
                val addresses = geocoder.getFromLocation(lat, lon, 1) as List<Address>?
                if (!addresses.isNullOrEmpty()) {
                    stable.address = addresses[0].getAddressLine(0)
                    stable.city = addresses[0].locality
                    stable.state = addresses[0].adminArea
                    stable.country = addresses[0].countryName
                    stable.postalCode = addresses[0].postalCode
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            stable.lat = lat
            stable.lon = lon

            val stableID = stable.id

            // The keys name the stored document fields. Values are nullable because the geocoder
            // can leave locality, adminArea or postalCode unset.
            val updatedFields = hashMapOf<String, Any?>(
                "lon" to lon,
                "lat" to lat,
                "address" to stable.address,
                "city" to stable.city,
                "state" to stable.state,
                "country" to stable.country,
                "postalCode" to stable.postalCode
            )

            // The remote update is not awaited and a failure is only reported. The cache write and
            // setResult below run whatever the update's outcome.
            if (stableID != null) {
                Stable.documentRef(stableID)
                    .update(updatedFields)

                    .addOnFailureListener { err -> reportFailure(err) }
            }

            if (stable.id == null) {
                CrashReporter.recordNonFatal(
                    Throwable("Stable change loc activity stable id is null")
                )
            }

            // The cache gets the updated stable, so the calling screen can read the new location
            // from it, since setResult passes no data.
            val cache = DataCache.getInstance()
            cache.saveStable(stable)
            setResult(resultOkCode, null)
        }
        // Runs even when no location was read; in that case no result was set, so the caller gets
        // the platform default, RESULT_CANCELED.
        finish()
    }

    /**
     * Enters pick mode: the marker is hidden, the centre image is shown, and only the confirm
     * button stays visible.
     */
    private fun resetLocation() {
        marker?.isVisible = false
        contentBinding.stableCenterChangeImage.visibility = View.VISIBLE
        contentBinding.changeLocationButton.visibility = View.GONE
        contentBinding.lockPositionChangeButton.visibility = View.VISIBLE
    }

    private fun setupClickListeners() {
        contentBinding.lockPositionChangeButton.setOnClickListener { onConfirmClick(it) }
        contentBinding.changeLocationButton.setOnClickListener { onResetClick(it) }
        binding.introStableBackChange.setOnClickListener { onCancelClick(it) }
    }

    private fun onConfirmClick(view: View) {
        saveLocation()
    }

    private fun onResetClick(view: View) {
        resetLocation()
    }

    private fun onCancelClick(view: View) {
        cancelAndFinish()
    }

    fun cancelAndFinish() {
        setResult(resultCancelCode, null)
        finish()
    }

    /**
     * Only the first permission in the result is checked. A grant re-runs the whole
     * requestLocation chain.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation()
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // A denial with no rationale to show means the system will not prompt again, so
                // the user is sent to a settings dialog instead.
                val doNotShow = !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permissions[0]
                )
                if (doNotShow) {
                    val message = getString(R.string.permission_location_denied_message)
                    AppUtils.showPermissionSettingsDialog(this, message)
                }
            }
        }
    }

    /**
     * Runs on every resume and rebuilds the UI from the stable's stored coordinates, so an
     * unconfirmed pick from before a pause is dropped.
     */
    override fun onResume() {
        super.onResume()
        contentBinding.changeLocationButton.isActivated = true
        contentBinding.lockPositionChangeButton.isActivated = true
        contentBinding.changeLocationButton.visibility = View.VISIBLE
        contentBinding.lockPositionChangeButton.visibility = View.GONE

        val lat = stable.lat
        val lon = stable.lon
        if (lat != null && lon != null) {
            selectedLocation = LatLng(lat, lon)
        }
        else {
            // A stable with no coordinates goes straight to pick mode, and onMapReady then draws
            // no marker.
            selectedLocation = null
            contentBinding.changeLocationButton.visibility = View.GONE
            contentBinding.lockPositionChangeButton.visibility = View.VISIBLE
            contentBinding.stableCenterChangeImage.visibility = View.VISIBLE
        }
    }
}
