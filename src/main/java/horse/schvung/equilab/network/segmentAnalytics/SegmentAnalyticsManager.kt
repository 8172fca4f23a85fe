/*
 * Builds analytics traits from the signed-in user's profile, premium state, device settings and
 * remote config values, and sends them through AnalyticsInstance. identifyUser is the main path:
 * it calls buildUserTraits, adds the cached premium state on top, attaches the remote config
 * values, then compares the result with the traits stored in AppPrefs. It calls identify only when
 * they differ. The last traits sent are kept in AppPrefs.cachedUserTraits, so repeated calls with
 * unchanged data send nothing.
 */
package horse.schvung.equilab.network.segmentAnalytics

import androidx.core.app.NotificationManagerCompat
import com.google.firebase.auth.FirebaseUser
import horse.schvung.equilab.BackgroundRestrictionHelper as BackgroundRestriction
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.PremiumState
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.UserTraits
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.PremiumCache
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import time.Clock
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.deepEquals

object SegmentAnalyticsManager {

    /**
     * Matching ignores case, so "MALE" and "male" both give "Male"; a null gender or any unlisted
     * value, such as "nonbinary", gives "Other".
     */
    fun toSegmentGender(userData: UserData) = when (userData.gender?.lowercase()) {
        "male" -> "Male"
        "female" -> "Female"
        else -> "Other"
    }

    /**
     * Country and language are read from AppUtils.currentLocale each time this is called, not
     * stored.
     */
    fun buildDeviceTraits(): JsonObject {
        val locale = AppUtils.currentLocale
        return buildJsonObject {
            put("deviceCountryCode", locale.country)
            put("deviceLanguageCode", locale.language)
        }
    }

    fun buildPremiumTraits(premiumState: PremiumState): JsonObject {
        // The older and the newer product id of each plan map to the same label; an unknown or
        // null id yields null, which is written out as an empty string below.
        val subscriptionType = when (premiumState.subscriptionId) {
            "6month-premium-subscription", "equilab_subscription_6_month_v1" -> "6 Month"
            "monthly-premium-subscription", "equilab_subscription_monthly_v1" -> "Monthly"
            "annual-premium-subscription", "equilab_subscription_12_month_v1" -> "Yearly"
            else -> null
        }
        // For example userProperty "Trial" gives "Trial", "onHold" is reported as "Premium", and
        // null or any unlisted value falls back to "Free".
        val subscriptionPlan = when (premiumState.userProperty) {
            "Premium-stable", "Premium" -> "Premium"
            "Ambassador", "Special-free-premium", "Free-premium" -> "Free-Premium"
            "Trial" -> "Trial"
            "onHold" -> "Premium"
            else -> "Free"
        }
        // A missing start date becomes an empty string instead of dropping the key, so the result
        // always holds all three keys.
        val subscribedAt = premiumState.startDate?.let {
            Clock.formatDate(it)
        } ?: ""
        return buildJsonObject {
            put("subscriptionPlan", subscriptionPlan)
            put("subscriptionType", subscriptionType ?: "")
            put("subscribedAt", subscribedAt)
        }
    }

    /**
     * Nullable profile fields become empty strings, and stables, horses and trainings are reported
     * by their map keys, with trainingCount being the number of training keys. Notification
     * permission, safety tracking, audio feedback, watch type, battery status and background
     * restriction are read from the device and saved settings at the moment of the call.
     */
    fun buildUserTraits(
        userData: UserData,
        firebaseUser: FirebaseUser
    ): UserTraits {
        val locale = AppUtils.currentLocale
        val createdAt = userData.createdAt?.let {
            Clock.formatDate(it.toDate())
        } ?: ""
        val joinedResearchGroupAt = userData.joinedResearchGroupAt?.let {
            Clock.formatDate(it.toDate())
        } ?: ""
        return UserTraits(
            firstName = userData.firstName ?: "",
            lastName = userData.lastName ?: "",
            stables = userData.stables.keys.toList(),
            horses = userData.horses.keys.toList(),
            avatar = userData.picture ?: "",
            trainingCount = userData.trainings.keys.size,
            id = userData.id,
            createdAt = createdAt,
            gender = toSegmentGender(userData),
            notificationsEnabled = NotificationManagerCompat.from(
                App.getInstance()
            ).areNotificationsEnabled(),
            safetyTrackingEnabled = AppPrefs.safetyTrackingEnabled,
            audioStatsEnabled = LanneTroSetting.Companion.savedSetting.audioFeedback,
            watchType = AppPrefs.watchType,
            joinedResearchGroupAt = joinedResearchGroupAt,
            deviceCountryCode = locale.country,
            deviceLanguageCode = locale.language,
            email = firebaseUser.email ?: "",
            city = userData.city ?: "",
            county = userData.county ?: "",
            state = userData.state ?: "",
            batterySettings = BackgroundRestriction.getBatteryStatus(),
            isBackgroundRestricted = BackgroundRestriction.isAppBackgroundRestricted(),
        )
    }

    /**
     * Premium traits are applied only when PremiumCache already holds a state; otherwise the
     * premium fields stay as buildUserTraits left them.
     */
    fun identifyUser(userData: UserData, firebaseUser: FirebaseUser) {
        val premiumState = PremiumCache.getInstance().currentPremiumState
        val traits = buildUserTraits(userData, firebaseUser)
        if (premiumState != null) {
            traits.applyPremiumTraits(premiumState)
        }

        // Empty remote config values are stored as "none", so a key whose value is "" is sent as
        // "none".
        traits.remoteConfigMap =
            FirebaseRemoteConfig.getInstance().all

                .mapValues { it.value.asString().ifEmpty { "none" } }

        // Skip identify() if traits haven't changed since last sync
        val cached = AppPrefs.cachedUserTraits
        // Both sides are compared in their toSegmentTraits() form, so only what that conversion
        // emits decides whether the call is skipped.
        if (cached != null && traits.toSegmentTraits().deepEquals(cached.toSegmentTraits())) return

        AnalyticsInstance.getInstance().identify(firebaseUser.uid, traits.toSegmentTraits())
        // The cache is written only after identify() returns, so if identify throws, the older
        // traits stay cached and the next call compares against them again.
        AppPrefs.cachedUserTraits = traits
    }

    fun initialize() {
        // Only calls AnalyticsInstance.getInstance() and discards the result, so any setup is
        // whatever that call performs.
        AnalyticsInstance.getInstance()
    }

    fun groupTraits(traits: JsonObject) {
        // Passes the traits straight to the identify overload that takes no user id; unlike
        // identifyUser, nothing is compared or cached here.
        AnalyticsInstance.getInstance().identify(traits)
    }
}
