/*
 * Lazily builds one Segment Analytics client for the app and hands that same object back on every
 * later call, so all events share its settings and its Adjust destination.
 */
package horse.schvung.equilab.network.segmentAnalytics

import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.destinations.adjust.AdjustDestination

import horse.schvung.equilab.network.App

import app.lannetro.AppUtils

class AnalyticsInstance private constructor() {

    companion object {
        private var instance: Analytics? = null

        fun getInstance(): Analytics {
            var analytics = instance
            if (analytics == null) {
                analytics = com.segment.analytics.kotlin.android.Analytics(
                    if (AppUtils.isAvailable) "SEGMENT_WRITE_KEY_PLACEHOLDER_A" else "SEGMENT_WRITE_KEY_PLACEHOLDER_B",
                    App.getInstance()
                ) {
                    trackApplicationLifecycleEvents = true
                    // Queued events are sent once three are waiting or every ten seconds
                    // (flushInterval counts seconds), whichever comes first.
                    flushAt = 3
                    flushInterval = 10
                }
                analytics.add(AdjustDestination())
                instance = analytics
            }
            return analytics
        }
    }
}
