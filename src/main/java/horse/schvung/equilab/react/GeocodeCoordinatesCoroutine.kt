/*
 * Reverse geocodes coordinates and resolves the promise with a formatted address string.
 */
package horse.schvung.equilab.react

import app.geo.Geocoding
import com.facebook.react.bridge.Promise
import horse.schvung.equilab.network.App

suspend fun geocodeCoordinatesCoroutine(latitude: Double, longitude: Double, promise: Promise) {
    val addresses = Geocoding.reverseGeocodeWithContext(App.getInstance(), latitude, longitude)
    // Only the first result is used; a null or empty list rejects the promise with a bare
    // Throwable.
    val address = addresses?.firstOrNull()
    if (address == null) {
        promise.reject(Throwable())
        return
    }

    val addressString = Geocoding.formatAddress(address)
    if (addressString == null) {
        promise.reject(Throwable())
        return
    }

    promise.resolve(addressString)
}
