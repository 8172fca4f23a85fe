/*
 * Turns a latitude and longitude into at most one address through the platform Geocoder, and
 * formats an address as display text. Each lookup wraps the platform call in suspendCoroutine. On
 * API 33 and later, the asynchronous overload resumes the coroutine through a listener. Older
 * versions call the blocking overload on the calling thread and resume at once. An IOException
 * ends the lookup with a null result and is reported as non-fatal.
 */
package app.geo

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import horse.schvung.equilab.network.App
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object Geocoding {
    suspend fun reverseGeocode(latitude: Double, longitude: Double): List<Address>? {
        // With no geocoder backend, the lookup returns null at once without suspending.
        if (!Geocoder.isPresent())
            return null
        return suspendCoroutine { continuation: Continuation<List<Address>?> ->
            try {
                // Uses the application context and a fixed UK locale, whatever the device's own
                // locale is.
                val geocoder = Geocoder(App.appContext, Locale.UK)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val listener = ContinuationGeocodeListenerApi33(continuation)
                    geocoder.getFromLocation(latitude, longitude, 1, listener)
                } else {
                    // The blocking overload's result, which may be null or empty, resumes the
                    // coroutine directly.
                    continuation.resume(geocoder.getFromLocation(latitude, longitude, 1))
                }
            } catch (ioException: IOException) {
                // Only IOException is caught; resuming with null keeps the caller from staying
                // suspended.
                CrashReporter.recordNonFatal(Throwable("failed to get address from GeoCoder"))
                continuation.resume(null)
            }
        }
    }
    suspend fun reverseGeocodeWithContext(context: Context, latitude: Double, longitude: Double): List<Address>? {
        // Also requires a connection as judged by AppUtils.hasInternet, and builds each Geocoder
        // from the caller's context with the default locale.
        if (!Geocoder.isPresent() || !AppUtils.hasInternet(context))
            return null
        return suspendCoroutine { continuation: Continuation<List<Address>?> ->
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val listener = ContinuationGeocodeListener(continuation)
                    Geocoder(context).getFromLocation(latitude, longitude, 1, listener)
                } else {
                    continuation.resume(Geocoder(context).getFromLocation(latitude, longitude, 1))
                }
            } catch (ioException: IOException) {
                CrashReporter.recordNonFatal(Throwable("failed to get address from GeoCoder"))
                continuation.resume(null)
            }
        }
    }

    // Format address data into a presentable string
    fun formatAddress(address: Address): String? {
        // Extract the name, city and state from the address
        val name = address.featureName ?: address.thoroughfare ?: address.subThoroughfare
        val city = address.locality ?: address.subLocality
        val state = address.subAdminArea ?: address.adminArea

        // Combine the name, city and state into a single string
        if (name != null && city != null && state != null) {
            return "$name, $city, $state"
        }
        // With a name and city but no state, only the name is returned; with none of the three,
        // the result is the country name, which may itself be null.
        return name ?: city ?: state ?: address.countryName
    }
}
