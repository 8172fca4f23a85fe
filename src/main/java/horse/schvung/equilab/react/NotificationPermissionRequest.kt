/*
 * Requests the notification permission, records the outcome as an analytics event tagged with
 * requestedFrom, then resolves the promise with whether it was accepted.
 */
package horse.schvung.equilab.react

import app.notify.PermissionActivity
import com.facebook.react.bridge.Promise
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent

suspend fun notificationPermissionRequest(activity: PermissionActivity, requestedFrom: String, promise: Promise) {
    val accepted = activity.requestPermission("android.permission.POST_NOTIFICATIONS")
    SegmentAnalyticsEvent.NotificationPermissionAsked.trackEvent(
        mapOf("requestedFrom" to requestedFrom, "accepted" to accepted)
    )
    promise.resolve(accepted)
}
