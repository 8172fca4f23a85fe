/*
 * Maps each place the premium screen can be opened from to Firebase Analytics event names. Each
 * entry has one event logged when the screen is opened and an optional one logged on purchase.
 * Callers can pass the constant's name as a string and recover the entry with findByName.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

enum class PremiumEntryPoint(private val openedFrom: String, private val boughtFrom: String? = null) {
    OpenedFromIntro("premium_from_intro", "premium_bought_from_intro"),
    OpenedFromUserProfile("premium_from_user_profile", "premium_bought_from_user_profile"),
    OpenedFromFeed("premium_from_feed"),
    OpenedFromSettings("premium_from_settings"),
    OpenedFromLiveTracking("premium_from_live_tracking"),
    OpenedFromTrends("premium_from_trends", "premium_bought_from_export_csv"),
    FromSecondTraining("premium_from_second_training"),
    OpenedFromCalendar("premium_from_calendar", "premium_bought_from_calendar"),
    OpenedFromGPX("premium_from_gpx"),
    OpenedFromRecurringBuyScreen("premium_from_recurring_buy_screen", "premium_bought_from_recurring_buy_screen"),
    OpenedFromTrialPromotion("premium_from_trial_promotion", "premium_bought_from_trial_promotion"),
    OpenedFromAfterTraining("premium_from_after_training", "premium_bought_from_after_training");

    fun logOpenedFrom(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent(openedFrom, null)
    }

    fun logBoughtFrom(context: Context) {
        // Entries built without a second name, such as OpenedFromFeed, log nothing on purchase.
        val from = boughtFrom ?: return
        FirebaseAnalytics.getInstance(context).logEvent(from, null)
    }

    companion object {
        /**
         * Matches the exact constant name, not the event string: "OpenedFromFeed" gives
         * OpenedFromFeed, while "premium_from_feed", an unknown name or null gives null.
         */
        fun findByName(name: String?): PremiumEntryPoint? {
            return PremiumEntryPoint.values().find { it.name == name }
        }
    }
}
