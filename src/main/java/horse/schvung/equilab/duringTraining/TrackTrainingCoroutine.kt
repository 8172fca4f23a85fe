/*
 * Sends a tracked-training-created analytics event with the given property map, adding city,
 * county and state when they can be found. If the training has no city, its coordinates are
 * reverse-geocoded. The first result's locality, sub-admin area and admin area are then written to
 * both the training and the map, so both are changed in place.
 */
package horse.schvung.equilab.duringTraining

import app.geo.Geocoding
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import training.Training

class TrackTrainingCoroutine(private val training: Training, private val map: MutableMap<String, Any?>) {
    suspend operator fun invoke() {
        // A city already set counts as the location being known, and no geocoding is done.
        if (training.city != null) {
            map.put("city", training.city)
            map.put("county", training.county)
            map.put("state", training.state)
            SegmentAnalyticsEvent.TrackedTrainingCreated.trackEvent(map)
        } else {
            val lat = training.latitude
            val long = training.longitude

            // Without both coordinates, the event goes out without any location keys.
            if (lat == null || long == null)
                SegmentAnalyticsEvent.TrackedTrainingCreated.trackEvent(map)
            else {
                // With no geocoding result, the three fields become null and the keys are still
                // added, with null values.
                val address = Geocoding.reverseGeocode(lat, long)
                    ?.firstOrNull()

                training.city = address?.locality
                training.county = address?.subAdminArea
                training.state = address?.adminArea

                map.put("city", training.city)
                map.put("county", training.county)
                map.put("state", training.state)
                SegmentAnalyticsEvent.TrackedTrainingCreated.trackEvent(map)
            }
        }
    }
}
