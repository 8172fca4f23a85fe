/*
 * Checks that both reverse-geocoding calls in Geocoding end with null when the platform geocoder
 * fails, rather than waiting for ever. A Robolectric shadow replaces Geocoder so that its listener
 * lookup reports an error at once. The test starts both lookups at the same time and waits for
 * them under a five-second limit.
 */
package app.geo

import android.location.Geocoder
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocodingTest.FailingGeocoder::class])
class GeocodingTest {
    /** A geocoding service that answers every lookup with its error callback, as it does without network. */
    @Implements(Geocoder::class)
    class FailingGeocoder {
        companion object {
            /**
             * Reports the service as present, so a check of Geocoder.isPresent cannot skip the
             * shadowed lookup.
             */
            @JvmStatic @Implementation fun isPresent() = true
        }

        /**
         * Only the listener form of getFromLocation is shadowed. It calls onError right away on
         * the caller's thread and never calls onGeocode.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) =
            listener.onError("service unavailable")
    }

    /** A failed address lookup ends with no address instead of waiting for ever. */
    @OptIn(DelicateCoroutinesApi::class)
    @Test fun aFailedLookupGivesNoAddress() {
        val lookups = listOf(
            GlobalScope.async { Geocoding.reverseGeocode(57.7, 11.9) },
            GlobalScope.async { Geocoding.reverseGeocodeWithContext(RuntimeEnvironment.getApplication(), 57.7, 11.9) })
        // If a lookup never completes, withTimeout fails the test with a timeout instead of
        // hanging it. Both results must be null, in list order.
        assertEquals(listOf(null, null), runBlocking { withTimeout(5_000) { lookups.awaitAll() } })
    }
}
