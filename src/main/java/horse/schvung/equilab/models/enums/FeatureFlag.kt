/*
 * Defines the app's feature toggles, each keyed by a string id that serves as a SharedPreferences
 * key and, for most flags, as the Firebase Remote Config key. A flag is on when its local override
 * is true or Remote Config reports true, so a stored false cannot switch off a remotely enabled
 * flag. SEGMENT_DEV_SOURCE is read from the "NonReset" preferences file and every other flag from
 * "SettingsActivity". setShow and setValue write or clear the overrides, while valueText,
 * defaultText and the text properties supply a settings screen.
 */
package horse.schvung.equilab.models.enums

import android.content.Context

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import horse.schvung.equilab.network.App

/**
 * id is the preferences key and the fallback Remote Config key; isExperimentalFeature defaults to
 * false and is set true on exactly four entries.
 */
enum class FeatureFlag(val id: String, val isExperimentalFeature: Boolean = false) {
    TURN_MAP("DirectionPoint Map"),
    TEN_SECONDS_TO_COUNT_AS_NO_MOVEMENT("tenSecondsToCountAsNoMovement"),
    SWITCH_ACC_VALUES("switchAccValues"),
    CREATE_DETAILED_STRIDES("createDetailedStrides"),
    AUDIO_CUES("audioCues", true),
    ASK_USER_SOURCE("askUserSource"),
    ALTERNATIVE_GAIT_DETECTION("alternativeGaitDetection", true),
    CALENDAR_SWITCH_PLACE("calendarSwitchPlace"),
    TURNS("turns", true),
    NO_MOVEMENT_ALARM("noMovementAlarmEnabled", true),
    BACKGROUND_NO_MOVEMENT_ALARM("backGroundNoMovementAlarmEnabled"),
    TRAIL_DISTANCE("trailDistance"),
    ERIDERS_CHALLENGE("eRidersChallenge"),
    OBSERVER_MODE("observerMode"),
    SEGMENT_DEV_SOURCE("segmentDevSource"),
    AFTER_TRAINING_REFACTOR("afterTrainingRefactor"),
    BATTERY_OPTIMIZATION_DIALOG_FOR_ALL("batteryOptimizationDialogForAll"),
    DISCARD_INITAL_INACCURATE_LOCATIONS("discardInitialInaccurateLocations"),
    INTERRUPTED_TRAINING_NOTIFICATION("interruptedTrainingNotification"),
    LIMITING_HORSES_FIX("limitingHorsesFix"),
    MANUAL_TRAINING_REFACTOR("manualTrainingRefactor"),
    MOCK_BLACK_FRIDAY_OFFER("mockBlackFridayOffer"),
    NEW_BACKEND_PURCHASE("newBackendPurchase"),
    NEW_FCM_TOKEN_SYSTEM("newFcmTokenSystem"),
    NOTIFICATION_CENTER_UPDATES("notificationCenterUpdates"),
    OPTING_OUT_OF_NEW_GOOGLE_MAPS_RENDERER("optingOutOfNewGoogleMapsRenderer"),
    PREMIUM_GAIT_SEGMENTS("premiumGaitSegments"),
    PREMIUM_RECOVERY("premiumRecovery"),
    PREMIUM_REPACKAGING("premiumRepackaging"),
    RESUBCRIPTION_OFFER("resubscriptionOffer"),
    SMARTWATCH("smartwatch"),
    TRACKING_SCREEN_DISTANCE_FIX("trackingScreenDistanceFix"),
    TRAILS_PREMIUM_V1("trailsPremiumV1");

    /**
     * The two sources are OR-ed, and a missing override reads as false, so without an override the
     * result is exactly remoteConfigEnabled(). Both sources are read again on each call, with no
     * caching here.
     */
    fun enabled(): Boolean {
        if (this == SEGMENT_DEV_SOURCE) {
            return App.appContext()
                .getSharedPreferences("NonReset", Context.MODE_PRIVATE)
                .getBoolean(id, false) || remoteConfigEnabled()
        }
        return App.appContext()
            .getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
            .getBoolean(id, false) || remoteConfigEnabled()
    }

    /**
     * Four flags map to Remote Config keys that differ from their id, so renaming one of those ids
     * leaves its remote key unchanged; every other flag looks up its id directly.
     */
    fun remoteConfigEnabled(): Boolean {
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        return when (this) {
            AUDIO_CUES -> remoteConfig.getBoolean("is_audio_cue_released")
            ASK_USER_SOURCE -> remoteConfig.getBoolean("ask_user_source")
            CALENDAR_SWITCH_PLACE -> remoteConfig.getBoolean("move_calendar")
            BACKGROUND_NO_MOVEMENT_ALARM -> remoteConfig.getBoolean("background_no_movement_alarm")
            else -> remoteConfig.getBoolean(id)
        }
    }

    /**
     * There is no early return, so SEGMENT_DEV_SOURCE is written to both "NonReset" and
     * "SettingsActivity", although enabled and valueText read only "NonReset" for it. Every other
     * flag is written only to "SettingsActivity".
     */
    fun setShow(isShow: Boolean) {
        if (this == SEGMENT_DEV_SOURCE) {
            App.appContext().getSharedPreferences("NonReset", Context.MODE_PRIVATE).edit()
                .putBoolean(id, isShow).apply()
        }
        App.appContext().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).edit()
            .putBoolean(id, isShow).apply()
    }

    /**
     * Null removes the local override, so the flag follows Remote Config again.
     */
    fun setValue(value: String? = null) {
        // Any non-null string other than the ENABLED id is stored as false, so the DISABLED id and
        // unknown text both give false. Null removes the key from both files for every flag, and
        // enabled then follows Remote Config alone.
        if (value != null) return setShow(value == FeatureFlagValue.ENABLED.getId())
        listOf("NonReset", "SettingsActivity").forEach {
            App.appContext().getSharedPreferences(it, Context.MODE_PRIVATE).edit().remove(id).apply()
        }
    }

    /**
     * Shows what the flag would be without an override. For example, when Remote Config reports
     * true this yields "Default (" + the ENABLED id + ")".
     */
    val defaultText: String
        get() = "Default (" + (if (remoteConfigEnabled()) FeatureFlagValue.ENABLED else FeatureFlagValue.DISABLED).getId() + ")"

    /**
     * The local override as a FeatureFlagValue id, or defaultText when none is stored.
     */
    val valueText: String
        get() {
            // Chooses the same preferences file that enabled reads, so the text matches the
            // override that enabled actually uses.
            val prefs = App.appContext().getSharedPreferences(if (this == SEGMENT_DEV_SOURCE) "NonReset" else "SettingsActivity", Context.MODE_PRIVATE)
            // contains is checked first so that a stored false shows as the DISABLED id instead of
            // falling through to defaultText.
            if (!prefs.contains(id)) return defaultText
            return (if (prefs.getBoolean(id, false)) FeatureFlagValue.ENABLED else FeatureFlagValue.DISABLED).getId()
        }

    /**
     * Returns the same string as title and devText.
     */
    val devSettingsText: String
        get() = devText

    /**
     * Only five flags have a description; every other flag returns null, so callers must handle
     * the null.
     */
    val description: String?
        get() = when (this) {
            AUDIO_CUES -> "Enable option to turn on way to get audio updates about turns, speed, distance and more during your training."
            ALTERNATIVE_GAIT_DETECTION -> "A new way of detecting the gaits"
            SEGMENT_DEV_SOURCE -> "Will send all events and screen tracking to dev source"
            TURNS -> "Unlock a new tab in the detail section of your trainings and get access to insights about your turns."
            NO_MOVEMENT_ALARM -> "With safety tracking and no movement alarm active your safety contacts will receive a notification if you have not been moving for 5 minutes"
            else -> null
        }

    /**
     * Returns the same string as devText.
     */
    val title: String
        get() = devText

    /**
     * This when has no else branch, so the compiler rejects any new enum entry until a case for it
     * is added here.
     */
    val devText: String
        get() = when (this) {
            TURN_MAP -> "Show turn map in full screen"
            TEN_SECONDS_TO_COUNT_AS_NO_MOVEMENT -> "Ten seconds to count as no movement"
            SWITCH_ACC_VALUES -> "Checks if for switching acc values"
            CREATE_DETAILED_STRIDES -> "Create and upload a detailed stride file"
            AUDIO_CUES -> "Audio cues"
            ASK_USER_SOURCE -> "Ask user source"
            ALTERNATIVE_GAIT_DETECTION -> "Alternative gait detection"
            CALENDAR_SWITCH_PLACE -> "Moves calendar to activities"
            TURNS -> "Turns in training details"
            NO_MOVEMENT_ALARM -> "No Movement Alarm"
            BACKGROUND_NO_MOVEMENT_ALARM -> "Enables no movement alarm in background"
            TRAIL_DISTANCE -> "Showing trail distance in trends"
            ERIDERS_CHALLENGE -> "Show eRiders challenge flyout"
            OBSERVER_MODE -> "Disable RevenueCat Observer Mode"
            SEGMENT_DEV_SOURCE -> "Segment Dev source"
            AFTER_TRAINING_REFACTOR -> "After training refactor"
            BATTERY_OPTIMIZATION_DIALOG_FOR_ALL -> "Battery optimization dialog for all devices"
            DISCARD_INITAL_INACCURATE_LOCATIONS -> "Discard initial inaccurate locations"
            INTERRUPTED_TRAINING_NOTIFICATION -> "Interrupted training notification"
            LIMITING_HORSES_FIX -> "Limiting horses fix"
            MANUAL_TRAINING_REFACTOR -> "Manual training refactor"
            MOCK_BLACK_FRIDAY_OFFER -> "Mock Black Friday offer"
            NEW_BACKEND_PURCHASE -> "Validate purchases with the new backend"
            NEW_FCM_TOKEN_SYSTEM -> "New FCM token system"
            NOTIFICATION_CENTER_UPDATES -> "Notification center updates"
            OPTING_OUT_OF_NEW_GOOGLE_MAPS_RENDERER -> "Opt out of the new Google Maps renderer"
            PREMIUM_GAIT_SEGMENTS -> "Premium gait segments"
            PREMIUM_RECOVERY -> "Premium recovery"
            PREMIUM_REPACKAGING -> "Premium repackaging"

            RESUBCRIPTION_OFFER -> "Resubscription offer"
            SMARTWATCH -> "Smartwatch"
            TRACKING_SCREEN_DISTANCE_FIX -> "Tracking screen distance fix"
            TRAILS_PREMIUM_V1 -> "Trails premium v1"
        }
}
