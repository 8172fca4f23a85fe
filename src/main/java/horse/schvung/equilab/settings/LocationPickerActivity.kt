/*
 * Lets the user pick a location by panning a map, then returns the map centre as result extras.
 * Callers build the launch intent with createIntent, and onCreate reads optional
 * latitude/longitude extras into initialLatLng. onMapReady either centres the map on those
 * coordinates or asks for the fine-location permission. If the user grants it, the callback
 * fetches the last known device location through a suspended task listener and animates the camera
 * there. Confirming reverse-geocodes the camera target before finishing; cancelling finishes with
 * RESULT_CANCELED.
 */
package horse.schvung.equilab.settings

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import databinding.LocationPickerBinding
import app.geo.Geocoding
import horse.schvung.equilab.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.lannetro.CrashReporter

class LocationPickerActivity : AppCompatActivity(), OnMapReadyCallback {
    private lateinit var binding: LocationPickerBinding
    /**
     * Set at the end of onMapReady; while it is null, confirm takes the no-data branch and
     * moveCamera does nothing.
     */
    private var map: GoogleMap? = null
    private var initialLatLng: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LocationPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = binding.toolbar
        toolbar.title = getString(R.string.edit_stable_location)
        toolbar.navigationIcon = getDrawable(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener(this::onCancelClick)

        binding.confirmButton.setOnClickListener(this::onConfirmClick)
        // Both extras must be Doubles, so a missing or null value leaves initialLatLng null and
        // makes the map fall back to the device location; e.g. createIntent(ctx, 52.1, null) gives
        // null here.
        initialLatLng = if (intent.extras?.get("latitude") is Double && intent.extras?.get("longitude") is Double) {
            val latitude = intent.extras?.get("latitude") as Double
            val longitude = intent.extras?.get("longitude") as Double
            LatLng(latitude, longitude)
        } else {
            null
        }

        // If the fragment is not found, getMapAsync is skipped and onMapReady never runs.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        map.uiSettings.apply {
            isCompassEnabled = false
            isMapToolbarEnabled = false
            isRotateGesturesEnabled = false
        }

        // Without a location passed in, fall back to the device's last known location
        initialLatLng?.let {
            moveCamera(map, it.latitude, it.longitude)
        } ?: run {
            // The camera move happens later, in permissionLauncher's callback.
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        this.map = map
    }

    /**
     * The picked point is the camera target, which is the centre of the visible map.
     */
    private fun onConfirmClick(view: View) {
        val location = map?.cameraPosition?.target
        if (location != null) {
            // finish runs only after the suspended geocoding lookup returns, so the result intent
            // already holds the address.
            CoroutineScope(Dispatchers.Main).launch {
                val address =
                    Geocoding.reverseGeocodeWithContext(this@LocationPickerActivity, location.latitude, location.longitude)
                val intent = Intent()
                intent.putExtra("latitude", location.latitude)
                intent.putExtra("longitude", location.longitude)
                // Only the first geocoding result is used; with no results, the address extra is
                // an empty string and the country extra is null.
                intent.putExtra("address", address?.getOrNull(0)?.getAddressLine(0) ?: "")
                intent.putExtra("country", address?.getOrNull(0)?.countryName)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        } else {
            // Without a map, the result is still RESULT_OK but has no data intent, so the caller
            // receives no coordinates.
            setResult(Activity.RESULT_OK, null)
            finish()
        }
    }

    private fun onCancelClick(view: View) {
        setResult(Activity.RESULT_CANCELED, null)
        finish()
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as
     * registerForActivityResult requires; a denied permission leaves the camera where it is.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                CoroutineScope(Dispatchers.Main).launch {
                    requestLastLocation()?.let { location ->
                        runOnUiThread { moveCamera(map, location.latitude, location.longitude) }
                    }
                }
            }
        }

    /**
     * Runs only from the permission-granted callback, which is why the missing-permission lint
     * check is suppressed.
     */
    @SuppressLint("MissingPermission")
    private suspend fun requestLastLocation(): Location? {
        // Turns the callback-based Task into a suspend call that resumes once, when the task
        // completes.
        return suspendCoroutine { continuation ->
            LocationServices.getFusedLocationProviderClient(this)
                .lastLocation
                .addOnCompleteListener(LocationTaskListener(continuation))
        }
    }

    /**
     * Every move uses a fixed zoom level of 16.
     */
    private fun moveCamera(map: GoogleMap?, latitude: Double, longitude: Double) {
        map?.let {
            it.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(
                            com.google.android.gms.maps.model.LatLng(
                                latitude,
                                longitude
                            )
                        )
                        .zoom(16.0f)
                        .build()
                )
            )
        }
    }

    /**
     * A failed task is logged and resumes with null instead of an exception, so
     * requestLastLocation's caller only ever sees a Location or null.
     */
    private class LocationTaskListener(private val continuation: Continuation<Location?>) :
        OnCompleteListener<Location> {
        override fun onComplete(task: Task<Location>) {
            if (task.exception == null) {
                continuation.resume(task.result)
            } else {
                val exception: Exception? = task.exception
                CrashReporter.log("Exception: ${exception?.message}")
                continuation.resume(null)
            }
        }
    }


    /**
     * Writes the same "latitude" and "longitude" keys that onCreate reads back.
     */
    companion object LocationIntentFactory {
        fun createIntent(context: Context, latitude: Double?, longitude: Double?): Intent {
            return Intent(context, LocationPickerActivity::class.java).apply {
                putExtra("latitude", latitude)
                putExtra("longitude", longitude)
            }
        }
    }

}
