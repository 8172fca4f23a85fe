/*
 * Lists the analytics events the app can send, each holding the exact name sent to Segment, and
 * sends them. trackEvent drops an event when RecentlyTrackedHandler reports an identical recent
 * one; otherwise it turns the values into a JSON object of strings, registers the event as
 * recently tracked and hands it to the shared Analytics client. Events from the React side arrive
 * as names and are matched to an entry by that name, while unknown names are reported to
 * CrashReporter instead of being tracked.
 */
package horse.schvung.equilab.network.segmentAnalytics

import com.facebook.react.bridge.ReadableMap

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import app.lannetro.CrashReporter

/**
 * id is the event name passed to track and the key fromId matches on, so renaming a constant keeps
 * the name that is sent, while changing an id string changes what Segment receives and what React
 * must send.
 */
enum class SegmentAnalyticsEvent(val id: String) {

        /**
         * Constants are grouped by feature; only each constant's id reaches Segment, and order
         * matters only to fromId's first-match search.
         */
        SignUpCompleted("Sign Up Completed"),
        LoginCompleted("Login Completed"),
        SignUpStarted("Sign Up Started"),
        LoginStarted("Login Started"),
        SimplifiedIntroSwipe("Simplified Intro Swipe"),

        TrackingStarted("Tracking Started"),
        TrackingEnded("Tracking Ended"),
        TrackedTrainingCreated("Tracked Training Created"),

        HorseCreated("Horse Created"),
        HorseDeleted("Horse Deleted"),
        ManualTrainingCreated("Manual Training Created"),
        NewStableCreated("New Stable Created"),
        NewGroupCreated("New Group Created"),

        NotificationPermissionAsked("Notification Permission Asked"),

        StableInviteSent("Stable Invite Sent"),
        StableInviteAccepted("Stable Invite Accepted"),
        StableJoined("Stable Joined"),

        GroupLinkSent("Group Link Sent"),
        GroupInviteSent("Group Invite Sent"),
        GroupJoined("Group Joined"),
        GroupLinkPressed("Group Link Pressed"),

        LoginAttempted("Login Attempted"),

        AudioStatsEnabled("Audio Stats Enabled"),
        AudioStatsEdited("Audio Stats Edited"),
        FindFriendsStarted("Find Friends Started"),
        ManualSignUpSubmitted("Manual Sign Up Submitted"),
        SafetyLinkShared("Safety Link Shared"),
        ForgotPasswordRequested("Forgot Password Requested"),
        DuringTrainingMapViewSelected("During Training Map View Selected"),
        DuringTrainingTimerSelected("During Training Timer Selected"),
        SettingEdited("Setting Edited"),
        GPXExported("GPX Exported"),
        ManageSubscriptionOpened("Manage Subscription Opened"),
        TrainingDuplicated("Training Duplicated"),
        TrainingEdited("Training Edited"),
        InfoMessageTapped("Info Message Tapped"),
        SubscriptionPaymentSheetOpened("Subscription Payment Sheet Opened"),
        AppOpened("App Opened"),
        NotificationPermissionRevoked("Notification Permission Revoked"),
        HorseSharingPromoShown("Horse Sharing Promo Shown"),
        CustomerSatisfactionDialogShown("Customer Satisfaction Dialog Shown"),

        // Analytics Events
        TrendsPeriodSelected("Trends Period Selected"),
        TrendsComparePeriodChanged("Trends Compare Period Changed"),
        TrendsSummaryViewed("Trends Summary Viewed"),
        TrendsGaitDistributionViewed("Trends Gait Distribution Viewed"),
        TrendsTurnsDistributionViewed("Trends Turns Distribution Viewed"),
        TrendsTrainingTypeViewed("Trends Training Type Viewed"),
        TrendsPerformanceViewed("Trends Performance Viewed"),
        TrendsGroundDistributionViewed("Trends Ground Distribution Viewed"),
        TrendsDistanceViewed("Trends Distance Viewed"),

        // Safety Tracking
        SafetyTrackingStarted("Safety Tracking Started"),
        SafetyTrackingEnded("Safety Tracking Ended"),

        // Subscription Promotion
        SubscriptionPromotionShown("Subscription Promotion Shown"),
        SubscriptionModalOpened("Subscription Modal Opened"),
        SafetyTrackingEnabled("Safety Tracking Enabled"),

        // Social Events
        ActivitySaved("Activity Saved"),
        CommentAdded("Comment Added"),
        LikeAdded("Like Added"),
        FriendAdded("Friend Added"),
        FriendSuggestionShown("Friend Suggestion Shown"),
        NewCalendarEventStarted("New Calendar Event Started"),
        NewStableStarted("New Stable Started"),
        CalendarEventCreated("Calendar Event Created"),
        FutureDateSelectingAttempted("Future Date Selecting Attempted"),
        FacebookAccountConnected("Facebook Account Connected"),
        SafetyTrackingDisabled("Safety Tracking Disabled"),
        TrainingTypesSelected("Training Types Selected"),
        TrainingDeleted("Training Deleted"),
        TrainingShared("Training Shared"),

        MonthlyRecapShown("Monthly Recap Shown"),
        MonthlyRecapViewed("Monthly Recap Viewed"),
        MonthlyRecapShared("Monthly Recap Shared"),
        AchievementShared("Achievement Shared"),
        AchievementReceived("Achievement Received"),
        SafetyContactAdded("Safety Contact Added"),

        //Notifications
        NotificationTapped("Notification Tapped"),
        NotificationReceived("Notification Received"),

        //Records
        RecordViewed("Record Viewed"),
        RecordCreated("Record Created"),
        RecordDeleted("Record Deleted"),
        RecordPromotionTapped("Record Promotion Tapped"),
        RecordShared("Record Shared"),
        SafetyAlarmSent("Safety Alarm Sent"),

        //Group Chat
        ChatMessagePosted("Chat Message Posted"),
        GroupPostCreated("Group Post Created"),

        //Invite links
        InviteLinkShared("Invite Link Shared"),
        SocialFeedEmptyStateTrackingPressed("Social Feed Empty State Tracking Pressed"),

        TrackingIssueDialogShown("Tracking Issue Dialog Shown"),

        // Challenges
        ChallengeStarted("Challenge Started"),
        ChallengeFinished("Challenge Finished"),
        ChallengeLinkSent("Challenge Link Sent"),
        ChallengeInAppInviteSent("Challenge In-App Invite Sent"),
        ChallengeLinkPressed("Challenge Link Pressed"),
        ChallengeInAppInvitePressed("Challenge In-App Invite Pressed"),
        ChallengeGoalUpdated("Challenge Goal Updated"),
        ChallengeProgressUpdated("Challenge Progress Updated"),
        ChallengeProgressCodePathReached("Challenge Progress Code Path Reached"),

        // Link Handling
        ChallengeWebLinkTapped("Challenge Web Link Tapped"),

        PurchasesChecked("Purchases Checked"),
        PremiumRestored("Premium Restored"),

        // Interrupted Training Rescued
        InterruptedTrainingNotificationSent("Interrupted Training Notification Sent"),
        InterruptedTrainingNotificationPressed("Interrupted Training Notification Pressed"),

        GetSocialFeedFinished("Get Social Feed Finished"),

        // Trails
        TrailViewButtonToggled("Trail View Button Toggled"),
        TrailMarkerTapped("Trail Marker Tapped"),
        TrailCardTapped("Trail Card Tapped"),
        StartRidingThisTrailTapped("Start Riding This Trail Tapped"),
        SaveTrailPopupPresented("Save Trail Popup Presented"),
        RodeExistingTrailPopupPresented("Rode Existing Trail Popup Presented"),
        AddTrailStarted("Add Trail Started"),
        TrailMissingInformationDialogShown("Trail Missing Information Dialog Shown"),
        NewTrailCreated("New Trail Created"),
        TrailEdited("Trail Edited"),
        ActivityLinkedToCardTapped("Activity Linked To Card Tapped"),
        TrailDeleted("Trail Deleted"),
        TrailBookmarked("Trail Bookmarked"),

        PremiumRewardsOfferLinkTapped("Premium Rewards Offer Link Tapped"),
        PremiumRewardsProfileBannerTapped("Premium Rewards Profile Banner Tapped"),
        PremiumRewardsSocialFeedBannerTapped("Premium Rewards Social Feed Banner Tapped"),
        PremiumRewardsPromotionPopupCTATapped("Premium Rewards Promotion Popup CTA Tapped"),
        BrandCardTapped("Brand Card Tapped"),
        DiscountCodeCopied("Discount Code Copied"),
        EditProfileSaved("Edit Profile Saved"),
        EditProfileDismissed("Edit Profile Dismissed"),
        NewFeaturePromotionPopupCTATapped("New Feature Promotion Popup CTA Tapped"),

        /**
         * These are ordinary entries here; trackEvent sends their ids to Segment like any other.
         */
        NonFatal("Crashlytics Non Fatal Logged"),
        SevereNonFatal("Crashlytics Severe Non Fatal Logged"),

        // Email opt-in consent events
        EmailOptInConfirmed("Email Opt In Confirmed"),
        EmailOptInDismissed("Email Opt In Dismissed"),

        // Trails social and offline
        TrailLinkPressed("Trail Link Pressed"),
        SearchTrailsTapped("Search Trails Tapped"),
        ShareTrailButtonTapped("Share Trail Button Tapped"),
        ShareTrailLinkCopied("Share Trail Link Copied"),
        ShareTrailLinkTapped("Share Trail Link Tapped"),
        FriendInvitedToTrail("Friend Invited To Trail"),
        DownloadOfflineTrailTapped("Download Offline Trail Tapped"),
        OfflineTrailDownloaded("Offline Trail Downloaded"),
        OnboardingToDownloadedListShown("Onboarding To Downloaded List Shown"),
        DownloadedTrailRemoved("Downloaded Trail Removed"),
        TrailUnavailableOfflinePopupShown("Trail Unavailable Offline Popup Shown"),
        FilterTrailsButtonTapped("Filter Trails Button Tapped"),
        FilterShowTrailsButtonTapped("Filter Show Trails Button Tapped"),
        /**
         * The semicolon ends the constant list. If two entries shared an id, fromId would only
         * ever return the earlier one.
         */
        ClearFiltersTapped("Clear Filters Tapped");

        /**
         * The default null means no properties and gives an empty JSON object; the duplicate check
         * treats null and an empty map alike.
         */
        fun trackEvent(values: Map<String, Any?>? = null) {
            val trackEntry = RecentlyTrackedHandler.TrackEntry(id, values)
            // The check runs before addTracked, so the first call in a burst is sent and a repeat
            // within the pause (100 ms by default) returns here without tracking.
            if (RecentlyTrackedHandler.isRecentDuplicate(trackEntry)) {
                return
            }
            val jsonObject = buildJsonObject {
                values?.keys?.forEach {
                    // Each value becomes a JSON string through interpolation, so 3 is sent as "3",
                    // true as "true" and null as "null"; nested maps or lists become their
                    // toString text, not JSON structure. A null values map leaves the object
                    // empty.
                    put(it, JsonPrimitive("${values[it]}"))
                }
            }
            // Registered only after the duplicate check passes, so a dropped repeat does not
            // extend the window; the entry is removed when its pause ends, not on the next match.
            RecentlyTrackedHandler.addTracked(trackEntry)
            // getInstance builds the Segment client on first use, so the first event sent also
            // configures it.
            AnalyticsInstance.getInstance().track(id, jsonObject)
        }

    companion object {
        /**
         * Linear search over entries by exact, case-sensitive id; "Login Completed" gives
         * LoginCompleted, while "login completed" gives null.
         */
        fun fromId(id: String): SegmentAnalyticsEvent? {
            return entries.firstOrNull { it.id == id }
        }

        /**
         * Entry point for events named on the React side; values arrives as a React Native
         * ReadableMap and is converted with toHashMap, so its keys and values go through the same
         * duplicate check and string conversion as native calls.
         */
        fun trackFromReact(event: String, values: ReadableMap?) {
            val fromId = fromId(event)
            if (fromId != null) {
                // A null ReadableMap yields null values, tracked with no properties.
                fromId.trackEvent(values?.toHashMap())
            } else {
                // Unknown names are not sent to Segment; the name is attached to the non-fatal
                // report under the key "event".
                CrashReporter.recordNonFatal(Throwable("Unrecognized event from react"), mapOf("event" to event))
            }
        }
    }
}
