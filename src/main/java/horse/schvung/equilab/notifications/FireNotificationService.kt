/*
 * Receives Firebase Cloud Messaging pushes, turns them into local notifications, and keeps the
 * device's push token registered. Each incoming message is first offered to Braze. Otherwise a
 * type id is taken from the data map's type key, or set to customFirebase when the message has a
 * notification payload, and the resolved NotificationType picks one NotificationBuilder method.
 * Every builder receives a UserNotifier, which fetches the unseen count and posts the finished
 * message through NotificationHelper. Token refreshes go to the signed-in user's Firestore
 * document and local prefs, and to AppsFlyer and Braze.
 */
package horse.schvung.equilab.notifications

import com.appsflyer.AppsFlyerLib
import com.braze.Braze
import com.braze.push.BrazeFirebaseMessagingService
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.notify.NotificationEvent
import app.notify.UnseenCountProvider
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter

class FireNotificationService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        // Braze displays its own messages, so here they are only tracked in analytics, and only
        // when the Braze type is allowed. The method then returns without reaching the builders or
        // super.
        if (BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)) {
            val notificationHelper = NotificationHelper(this)
            val type = NotificationType.Braze
            if (notificationHelper.areNotificationsAllowed(type)) {
                SegmentAnalyticsEvent.NotificationReceived.trackEvent(
                    mutableMapOf("notification" to type.id),
                )
            }
            return
        }

        // These locals are assigned once in each branch below. A data-only typed message leaves
        // title, text and both links null, so only the builders that take the data map can use it.
        val typeId: String
        val title: String?
        val navigationLink: String?
        val text: String?
        val websiteLink: String?

        if (data.containsKey("type")) {
            // A type key whose value is null drops the message.
            typeId = data["type"] ?: return
            title = null
            navigationLink = null
            text = null
            websiteLink = null
        } else {
            // A message with no type key but with a notification payload is treated as a custom
            // message. Title and body come from the payload, and the optional route and website
            // link come from the data keys notificationNavigation and openWebsite.
            val notification = remoteMessage.notification
            if (notification != null) {
                title = notification.title
                text = notification.body
                typeId = "customFirebase"
                navigationLink = data["notificationNavigation"]
                websiteLink = data["openWebsite"]
            } else {
                // With neither a type nor a payload, every data entry is logged and the message is
                // dropped. It is reported as a non-fatal unless it carries AppsFlyer's
                // af-uinstall-tracking key.
                for ((key, value) in data.entries) {
                    CrashReporter.log("notification data: key: $key, value: $value")
                }
                if (!data.containsKey("af-uinstall-tracking")) {
                    CrashReporter.recordNonFatal(Throwable("Invalid notification"))
                }
                return
            }
        }

        val type = NotificationType.getTypeWithId(typeId)

        // Same result as data["userId"]. The id, or null, travels inside UserNotifier to
        // postNotification.
        val userId =
            if (data.containsKey("userId")) {
                data["userId"]
            } else {
                null
            }

        val userCallback = UserNotifier(userId)

        val notificationBuilder = NotificationBuilder(this)

        // Types without a branch fall to else and post nothing, but super is still called
        // afterwards.
        when (type) {
            NotificationType.StableChat,
            NotificationType.HorseChat,
            ->
                if (App.getInstance().sessionToken != data["chatId"]) {
                    notificationBuilder.buildMessageNotification(data, type, userCallback)
                }

            NotificationType.SocialFriendRequest ->
                notificationBuilder.buildFriendRequestPending(
                    data,
                    type,
                    userCallback,
                )

            NotificationType.FriendRequestAccepted ->
                notificationBuilder.buildFriendRequestAccepted(
                    data,
                    type,
                    userCallback,
                )

            NotificationType.LiveTracking ->
                notificationBuilder.buildRidingStatus(
                    data,
                    type,
                    userCallback,
                )

            NotificationType.ChallengeInvite ->
                notificationBuilder.buildChallengeInvite(
                    data,
                    type,
                    userCallback,
                )

            NotificationType.CoRider ->
                notificationBuilder.buildCoriderTraining(
                    data,
                    type,
                    userCallback,
                )

            NotificationType.SocialComment,
            NotificationType.PostLike,
            ->
                notificationBuilder.buildSocialCommentLike(
                    data,
                    type,
                    userCallback,
                )

            NotificationType.SafetyContactNoMovement ->
                notificationBuilder.buildSafetyContactNotification(
                    data,
                    type,
                    userCallback,
                )

            NotificationType.GroupInvite,
            NotificationType.GroupPostCreated,
            NotificationType.GroupPostLike,
            NotificationType.GroupPostCommented,
            ->
                notificationBuilder.buildGroupPost(
                    data,
                    type,
                    userCallback,
                )

            // The two links are checked independently. A message with both links builds two
            // notifications, and one with neither builds none.
            NotificationType.CustomFirebase -> {
                if (navigationLink != null) {
                    notificationBuilder.buildNavigationNotification(
                        title,
                        text,
                        navigationLink,
                        type,
                        userCallback,
                    )
                }
                if (websiteLink != null) {
                    notificationBuilder.buildWebsiteNotification(
                        title,
                        text,
                        websiteLink,
                        type,
                        userCallback,
                    )
                }
            }

            NotificationType.TrainingDone -> {
                notificationBuilder.buildTrainingDone(
                    data,
                    type,
                    userCallback,
                )
                // TrainingDone is the only type that also logs a NotificationEvent, logged once
                // the builder call returns.
                NotificationEvent.trainingDoneNotificationSent.log()
            }

            NotificationType.TrailInvite ->
                notificationBuilder.buildTrailInvite(
                    data,
                    type,
                    userCallback,
                )

            else -> {
            }
        }

        super.onMessageReceived(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Firestore and AppPrefs are updated only for a signed-in user. AppsFlyer and Braze below
        // get the token either way.
        val userId = AppUtils.currentUserId
        if (userId != null) {
            // With the flag on, tokens are stored under fcmTokens as a map keyed by the token
            // itself, each tagged with the android platform. Because the set uses merge, a new
            // token is added beside earlier ones instead of replacing the map.
            if (FeatureFlag.NEW_FCM_TOKEN_SYSTEM.enabled()) {
                UserData
                    .documentRef(userId)
                    .set(
                        mapOf(
                            "fcmTokens" to
                                mapOf(
                                    token to mapOf("platform" to "android"),
                                ),
                        ),
                        SetOptions.merge(),
                    )
            } else {
                // The older layout keeps a single fcmToken field, which merge overwrites while
                // leaving the document's other fields intact.
                UserData
                    .documentRef(userId)
                    .set(
                        mapOf("fcmToken" to token),
                        SetOptions.merge(),
                    )
            }
            // The Firestore write is started but not awaited, so the token is saved locally even
            // if that write later fails.
            AppPrefs.fcmToken = token
        }
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
        Braze.getInstance(this).setRegisteredPushToken(token)
    }

    /**
     * Lets each builder method hand over a finished message and a context, leaving the posting to
     * the implementer.
     */
    fun interface NotificationCallback {
        fun deliver(
            notificationType: NotificationType,
            message: NotificationHelper.NotificationMessage,
            context: android.content.Context,
        )
    }

    /**
     * Used for every FCM message here. Its only state is the sender-side userId, passed unchanged
     * to postNotification.
     */
    class UserNotifier(
        private val userId: String?,
    ) : NotificationCallback {
        override fun deliver(
            notificationType: NotificationType,
            message: NotificationHelper.NotificationMessage,
            context: android.content.Context,
        ) {
            val unseenCountProvider = UnseenCountProvider()
            // Posting waits for the asynchronous unseen-count fetch. A fetch error is recorded as
            // a non-fatal, but the notification is still posted with whatever count the callback
            // delivered.
            unseenCountProvider.fetchSingleNotificationCount { notificationCount, error ->
                if (error != null) CrashReporter.recordNonFatal(error)
                // Only these three types are posted as real-time. StableChat, for example, is not,
                // even though it shares the chat builder with HorseChat.
                val isRealTimeNotification =
                    notificationType == NotificationType.HorseChat ||
                        notificationType == NotificationType.LiveTracking ||
                        notificationType == NotificationType.SafetyContactNoMovement
                val notificationHelper = NotificationHelper(context)
                notificationHelper.postNotification(
                    message,
                    notificationType,
                    notificationCount,
                    userId,
                    isRealTimeNotification,
                )
            }
        }
    }
}
