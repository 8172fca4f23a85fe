/*
 * Lists the places a subscription can be started from, each paired with a readable label that is
 * used as the analytics value. findById turns such a label back into the constant.
 */
package horse.schvung.equilab.network.segmentAnalytics

/**
 * The id does not always match the constant name: Feed carries "Feed Ad", Details carries
 * "Training Details" and detailedStatsBanner carries "Detailed Stats Banner". Lookups must
 * therefore use the id, not the enum name.
 */
enum class SubscriptionReason (val id: String) {
    Intro("Intro"),
    SimplifiedIntro("Simplified Intro"),
    OccasionalOfferIntro("Occasional Offer Intro"),
    TrialReminder("Trial Reminder"),
    SafetyTracking("Safety Tracking"),
    AudioStats("Audio Stats"),
    Feed("Feed Ad"),
    TrendsTotalProgress("Trends Total Progress"),
    TrendsCustomPeriod("Trends Custom Period"),
    ExportCSV("Export CSV"),
    PlanEvent("Calendar Plan Event"),
    RecurringEvent("Calendar Recurring Event"),
    ProfileBanner("User Profile Banner"),
    SummaryBanner("Training Summary Banner"),
    ExportGPX("Export GPX"),
    Weather("Training Weather"),
    Details("Training Details"),
    Settings("Settings"),
    RecurringPopup("Recurring Popup"),
    MarketingLink("Marketing Link"),
    AppStore("App Store Promo"),
    ExpiryAlert("Expiry Alert Offer"),
    FreePremiumExpiring("Free Premium Expiring"),
    PromoNotification("Promo Notification"),
    TurnsAndGait("Turns and Gait"),
    TrialPromotion("Trial Promotion"),
    AutomaticGait("Automatic Gait"),
    Timeline("Timeline"),
    PromotionDialogTrends("Promotion Dialog Trends"),
    PromotionDialogCalendar("Promotion Dialog Calendar"),
    PromotionDialogSafetyTracking("Promotion Dialog Safety Tracking"),
    PromotionDialogUnlimitedHorses("Promotion Dialog Unlimited Horses"),
    PromotionDialogAudioCoach("Promotion Dialog Audio Coach"),
    UnlimitedHorses("Unlimited Horses"),
    GaitSegments("Gait Segments"),
    PremiumChallenges("Premium Challenges"),
    PremiumChallengeInAppNotification("Premium Challenge In App Notification"),
    PremiumChallengePushNotification("Premium Challenge Push Notification"),
    PremiumChallengeInvitationLink("Premium Challenge Invitation Link"),
    TrendsBanner("Trends Banner"),
    detailedStatsBanner("Detailed Stats Banner"),
    PremiumRewards("Premium Rewards"),
    ExpiredPremiumPopup("Expired Premium Popup"),
    NewTrailCreated("New Trail Created"),
    SearchTrails("Search Trails"),
    FilterTrails("Filter Trails"),
    DownloadTrail("Download Trail"),
    DownloadedTrailSection("Downloaded Trail Section"),
    ShareTrail("Share Trail"),
    TrailPremiumPromotionPopup("Trail Premium Promotion Popup"),
    /**
     * Unknown is an ordinary constant with id "Unknown", so only findById("Unknown") returns it; a
     * lookup that finds no match does not fall back to it.
     */
    Unknown("Unknown");

    companion object {
        /**
         * Checks values() in declaration order and returns the first constant whose id equals the
         * input exactly, case included; otherwise it returns null. For example "Export CSV" gives
         * ExportCSV, while "export csv" gives null. values() builds a new array on each call.
         */
        fun findById(id: String) = values().find {
            it.id == id
        }
    }
}
