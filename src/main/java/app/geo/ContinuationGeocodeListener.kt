/*
 * Bridges the callback form of the platform Geocoder lookup to a suspended coroutine: a result
 * resumes it with the address list, and an error resumes it with null.
 */
package app.geo

import android.location.Address
import android.location.Geocoder
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ContinuationGeocodeListener(private val continuation: Continuation<List<Address>?>) : Geocoder.GeocodeListener {
    override fun onGeocode(adresses: MutableList<Address>) {
        continuation.resume(adresses)
    }

    override fun onError(errorMessage: String?) {
        continuation.resume(null)
    }

}
