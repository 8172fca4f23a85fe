/*
 * Lists analytics events, each paired with the id string that is sent to Firebase Analytics and
 * AppsFlyer. log() sets the Firebase user id when one is known and merges the caller's Bundle over
 * a global installation bundle. It then logs the event to Firebase and sends the same parameters
 * as a map to AppsFlyer. Before sending, extraLogs records in the "UniqueAnalyticsEvents"
 * preferences that the too-few-trainings comparator event has happened. Once that record exists,
 * extraLogs makes each enough-trainings event log a second time. toString returns the id, so using
 * a constant as a string yields the sent name rather than the Kotlin name.
 */
package horse.schvung.equilab.network

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics

import app.lannetro.AppUtils

/**
 * id is the event name both services receive. The Kotlin constant name is never sent and is only
 * read by extraLogs.
 */
enum class AnalyticsEvent constructor(private val id: String) {
    /**
     * The first six ids are Firebase's predefined event names (app_open, sign_up, login,
     * tutorial_begin, tutorial_complete, join_group).
     */
    appOpen("app_open"),
    signUp("sign_up"),
    login("login"),
    tutorialBegin("tutorial_begin"),
    tutorialComplete("tutorial_complete"),
    joinGroup("join_group"),
    dayOpen("day_open"),

    /**
     * Three outcomes of the startup screen shown when there is no connection: shown, retry and
     * cancel.
     */
    startupNoInternetShown("startup_no_internet_shown"),
    startupNoInternetRetry("startup_no_internet_retry"),
    startupNoInternetCancel("startup_no_internet_cancel"),

    calendarOpen("calendar_opened"),

    introStarted("intro_started"),
    intro1Hello("intro_1_hello"),
    intro2Name("intro_2_name"),
    intro3Stable("intro_3_stable"),
    introStableCreated("intro_stable_created"),
    introStableChosen("intro_stable_chosen"),
    intro4Horse("intro_4_horse"),
    intro5Discipline("intro_5_discipline"),

    emailLogin("login_email"),
    facebookLogin("login_facebook"),
    facebookSignUp("sign_up_facebook"),
    appleSignUp("sign_up_apple"),
    emailSignUp("sign_up_email"),

    faceBookLoginPressed("facebook_login_pressed"),
    appleLoginPressed("apple_login_pressed"),
    joinWithEmailPressed("join_with_email_pressed"),
    alreadyAMemberPressed("already_member_pressed"),
    signUpPressed("already_sign_up_pressed"),
    loginPressed("login_pressed"),
    forgotPasswordPressed("forgot_password_pressed"),
    loginOrSignupShown("login_or_signup_shown"),
    /**
     * This id differs from the first_open event that Firebase collects by itself, so the two are
     * reported separately.
     */
    firstOpen("first_open_custom"),
    firstLoad("first_load"),
    screenshot("screenshot"),
    userLogout("user_initiated_logout"),
    horseChangeStart("horse_change_in_start_view"),
    horseChangeTrends("horse_change_in_trends_view"),
    trendsFrequentHorseChange("horse_change_in_trends_view_multiple_times"),
    trendsViewEnabled("trends_view_enabled"),
    trendsViewDisabled("trends_view_disabled"),
    trendsViewMovedCloser("trends_view_moved_closer"),
    trendsViewMovedAway("trends_view_moved_away"),
    trendsMonthChosen("trends_month_chosen"),

    /**
     * Tracking lifecycle events, including the ways a recording can be discarded: no locations, no
     * acceleration points, or no time.
     */
    trackingStarted("tracking_started"),
    trackingStartedWithLiveTracking("tracking_started_with_live_tracking"),
    trackingLocalProcessingDone("tracking_local_processing_done"),
    trackingMapPageShown("tracking_map_page_shown"),
    trackingManuallyContinued("tracking_manually_continued"),
    trackingTimerContinued("tracking_stopped_clicked_but_timer_continued"),
    trackingStoppedNoLocations("tracking_discarded_no_location_points"),
    trackingStoppedNoAcc("tracking_discarded_no_acc_points"),
    trackingStoppedNoTime("tracking_discarded_no_time"),
    trackingDiscarded("tracking_training_discarded"),
    trackingStopped("tracking_stopped"),
    trainingSaved("training_saved_pressed"),
    trainingCreated("training_created"),
    trainingEdited("training_edited"),
    trainingDeleted("training_deleted"),
    trainingProcessedShown("training_processed_shown"),
    trainingPreviousShown("training_old_shown"),
    trainingProcessedShownWhileUpdated("training_processed_shown_while_updated"),
    trainingManuallyCreated("training_manually_created"),
    trackedTrainingSaved("tracked_training_saved"),
    trainingDuplicated("training_duplicated"),

    horseCreate("horse_create"),
    horseDelete("horse_delete"),
    horseEdit("horse_edit"),
    horseOwnedFavorited("horse_owned_favorited"),
    horseSharedFavorited("horse_shared_favorited"),
    horseOwnedUnfavorited("horse_owned_unfavorited"),
    horseSharedUnfavorited("horse_shared_unfavorited"),

    stableEdit("stable_edit"),
    stableCreate("stable_create"),
    stableLeave("stable_leave"),
    stableJoin("stable_join"),

    manualTime("manual_time"),
    manualTimeZone("manual_time_zone"),

    /**
     * This id is camel case, unlike the snake_case ids around it, and it is sent exactly as
     * written.
     */
    trainingComparatorCompareClick("clickCompare"),
    trainingComparatorCompareWithDiscipline("training_comparator_with_discipline"),
    /**
     * extraLogs compares this constant's name and the next one's as strings, and uses this name as
     * a preference key. Renaming either constant silently changes that behaviour.
     */
    trainingComparatorCompareToFewTrainings("training_comparator_too_few_trainings"),
    trainingComparatorCompareEnoughTrainings("training_comparator_too_enough_trainings"),
    trainingComparatorHasSeen("training_comparator_user_has_seen"),
    discardedDuringTraining("training_discarded_during_training"),

    /**
     * Results of validating a recorded training.
     */
    locationInterruptions("training_validation_location_interruption"),
    moreThan15PercentStand("training_validation_more_than_15_percent_stand"),
    noErrorTraining("training_validation_successful"),
    errorTraining("training_validation_contains_errors"),

    TriggeredGeofence("user_has_triggered_geofence"),
    LiveTrackingButtonClicked("live_tracking_button_clicked"),
    ManuallyCreatedTrainingAdded("manually_created_training_added"),
    NotInterruptedTraining("interrupted_training_false"),
    InterruptedTraining("interrupted_training"),
    InterruptedTrainingLowBatteryLevel("interrupted_training_low_battery"),
    InterruptedTrainingOnePlus("interrupted_training_one_plus"),
    InterruptedTrainingHuawei("interrupted_training_huawei"),
    InterruptedTrainingOther("interrupted_training_other"),
    InterruptedTrainingTotal("interrupted_training_total"),
    InterruptedTrainingLong("interrupted_training_long"),
    InterruptedTrainingReal("interrupted_training_real"),

    TrainingTrimmed("training_trimmed"),
    
    /**
     * These feedback ids carry an _android suffix in the sent name.
     */
    TrainingFeedbackLove("training_feedback_love_android"),
    TrainingFeedbackLike("training_feedback_like_android"),
    TrainingFeedbackDislike("training_feedback_dislike_android"),
    TrainingFeedbackDeclineRate("training_feedback_decline_rate_android"),
    TrainingFeedbackRate("training_feedback_rate_android"),
    TrainingFeedbackSendText("training_feedback_send_text_android"),
    TrainingFeedbackSendEmpty("training_feedback_send_empty_android"),
    TrainingFeedbackDeclineText("training_feedback_decline_text_android"),
    StrideEstimationForDistance("stride_estimation_for_distance"),
    GeofenceError("geofence_error"),
    LiveTrackingNotificationReceived("live_tracking_notification_received"),
    LiveTrackingNotificationRejected("live_tracking_notification_rejected"),
    LiveTrackingNotificationPresented("live_tracking_notification_presented"),
    OnePlusGuideClicked("one_plus_guide_clicked"),
    HuaweiGuideClicked("huawei_guide_clicked"),

    /**
     * Purchase and billing-flow events, covering successes, plan lengths, cancellations and non-OK
     * responses.
     */
    PremiumPurchaseSuccess("premium_purchase_success"),
    PremiumPurchase1Month("premium_purchase_1_month"),
    PremiumPurchase6Month("premium_purchase_6_months"),
    PremiumPurchase12Month("premium_purchase_12_months"),
    PremiumBroughtFromIntro("premium_bought_from_intro"),
    PremiumPurchaseCancel("premium_purchase_cancel"),
    PremiumPurchaseNull("premium_purchase_null"),
    PremiumPurchaseListenerResponseNotOk("premium_purchase_listener_response_not_ok"),
    PremiumBillingFlowStarted("premium_billing_flow_started"),
    PremiumBillingFlowEnd("premium_billing_flow_end"),
    PremiumValidationUploadFailed("premium_validation_upload_failed"),
    PremiumUploadingNotVerifiedToken("premium_uploading_not_verified_token"),
    PremiumQueryPurchaseNotOk("premium_query_purchase_not_ok"),

    ExportPressedTrends("export_pressed_trends"),
    ExportPressedAllTrainings("export_pressed_all_trainings"),
    ExportPressedSelectedPeriod("export_pressed_selected_period"),

    CollabInteraction("collab_interaction"),

    EnergyPressedTrends("energy_pressed_trends"),

    /**
     * The constant name and its id differ here, and only the id reaches the analytics services.
     */
    LanneTroDisabledWhileRiding("audio_stats_disabled_while_riding"),
    MissionAwardUploadedLocalPremium("mission_award_uploaded_local_premium"),

    EditedEmailWhenSigningUp("debug_tr_tra\u0131n\u0131ng_\u0131nterrupted")
    ;

    @JvmOverloads
    fun log(data : Bundle? = null) {
        // Runs first, so any repeated enough-trainings event is sent before this call's own event.
        extraLogs()
        val instance = FirebaseAnalytics.getInstance(App.getInstance())
        // The user id is set only when one is known. A null id leaves whatever Firebase already
        // holds.
        AppUtils.getCurrentUserId()?.let {
            instance.setUserId(it)
        }

        // putAll lets the caller's keys overwrite global keys that have the same name.
        val bundle = AppUtils.buildInstallationBundle() //add global param
        data?.let { bundle.putAll(it) }
        instance.logEvent(id, bundle)

        // AppsFlyer receives the merged parameters as a map, so both services get the same keys
        // and values.
        AppsFlyerLib.getInstance().logEvent(App.getInstance(), id, bundleToMap(bundle))
    }

    /**
     * This flag belongs to each constant and is set only during the nested log() call in
     * extraLogs. It stops that call from repeating itself, and finally resets it even if the inner
     * call throws.
     */
    private var loggingExtra = false

    private fun extraLogs() {
        // Suppose a too-few event has already been logged on this device. Every enough-trainings
        // log then sends the event twice: the nested call sees the flag set, skips this branch and
        // logs once, and the outer call then logs again.
        if (name == "trainingComparatorCompareEnoughTrainings" && !loggingExtra && sharedPrefAnalytics.contains("trainingComparatorCompareToFewTrainings")) {
            loggingExtra = true
            try {
                trainingComparatorCompareEnoughTrainings.log()
            } finally {
                loggingExtra = false
            }
        }
        // Stores true under the constant name every time the too-few event is logged. The check
        // above only tests whether the key is present.
        if (name == "trainingComparatorCompareToFewTrainings") sharedPrefAnalytics.edit().putBoolean(name,true).apply()
    }

    /**
     * The preferences are fetched from the App instance on each access rather than held in a
     * field.
     */
    private val sharedPrefAnalytics: SharedPreferences
        get() = App.getInstance().getSharedPreferences("UniqueAnalyticsEvents", Context.MODE_PRIVATE)

    /**
     * A null bundle gives an empty map. Values are read by key and keep their original types.
     */
    fun bundleToMap(bundle: Bundle?) : Map<String,Any?> {
        val map = mutableMapOf<String,Any?>()
        bundle?.keySet()?.let { keys ->
            for (key in keys) {
                map[key!!] = bundle[key]
            }
        }
        return map
    }

    /**
     * Returning the id means string templates and concatenation produce the name that is sent, not
     * the constant name.
     */
    override fun toString(): String {
        return id
    }
}
