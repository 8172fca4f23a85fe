/*
 * Configures the Braze SDK and keeps its user state in step with the app. initialize is called
 * from App.onCreate, and the other two methods fetch the shared instance through
 * Braze.getInstance. setEmailOptIn maps a boolean to a subscription type and records a matching
 * analytics event. updateBrazeInfo attaches a push token and the user id.
 */
package horse.schvung.equilab.network

import android.content.Context
import com.braze.Braze
import com.braze.configuration.BrazeConfig
import com.braze.enums.NotificationSubscriptionType
import com.google.firebase.messaging.FirebaseMessaging
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import kotlinx.coroutines.tasks.await
import app.lannetro.AppPrefs

object BrazeManager {
    
    private const val API_KEY = "YOUR_BRAZE_API_KEY"

    /**
     * Initialize the Braze SDK with the provided API key and custom endpoint.
     * Should be called once in Application.onCreate().
     */
    fun initialize(context: Context) {
        val brazeConfig = BrazeConfig.Builder()
            .setApiKey(API_KEY)
            .setCustomEndpoint("sdk.iad-05.braze.com")
            .build()
        Braze.configure(context, brazeConfig)
    }

    /**
     * Update the user's email notification subscription state based on opt-in.
     */
    fun setEmailOptIn(context: Context, optIn: Boolean) {
        // With no current Braze user this returns early, so nothing is changed and no analytics
        // event is tracked.
        val user = Braze.getInstance(context).currentUser ?: return
        // true maps to OPTED_IN and false to UNSUBSCRIBED.
        user.setEmailNotificationSubscriptionType(
            if (optIn) NotificationSubscriptionType.OPTED_IN else NotificationSubscriptionType.UNSUBSCRIBED
        )
        // Track the opt-in result
        if (optIn) {
            SegmentAnalyticsEvent.EmailOptInConfirmed.trackEvent()
        } else {
            SegmentAnalyticsEvent.EmailOptInDismissed.trackEvent()
        }
    }

    suspend fun updateBrazeInfo(context: Context, userId: String) {
        val braze = Braze.getInstance(context)
        // A cached token that is null or empty falls back to awaiting Firebase Messaging. If that
        // task fails, await throws, and neither the push token nor the user is changed.
        val token = AppPrefs.fcmToken?.takeIf { it.isNotEmpty() } ?: run {
            FirebaseMessaging.getInstance().token.await()
        }
        braze.registeredPushToken = token
        braze.changeUser(userId)
    }
}
