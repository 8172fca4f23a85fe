/*
 * Builds and posts the app's system notifications and keeps their channels in step with
 * NotificationType. postNotification picks one of two builders by whether the message carries a
 * sender name. It then re-creates the type's channel, records an analytics event when that channel
 * and the app may show notifications, and posts. Both builders share icon, colour, badge count,
 * optional timeout, sound and tap behaviour, and differ only in how the body is styled.
 * requestPermission suspends its caller until the notification permission answer is known.
 */
package horse.schvung.equilab.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.RingtoneManager
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.notify.ReactPermissionActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

class NotificationHelper(val ctx: Context) {

    /**
     * Resumes with true at once before Android 13, where posting needs no runtime permission, and
     * when the permission is already held. Only the prompt path logs an analytics event with the
     * caller's tag and the answer. The prompt runs in the activity's lifecycleScope because
     * permissionActivity.requestPermission suspends, and its result resumes this call.
     */
    suspend fun requestPermission(activity: AppCompatActivity, requestedFrom: String, permissionActivity: ReactPermissionActivity) : Boolean = suspendCoroutine { continuation ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                continuation.resume(true)
            } else {
                activity.lifecycleScope.launch {
                    val accepted = permissionActivity.requestPermission(Manifest.permission.POST_NOTIFICATIONS)
                    SegmentAnalyticsEvent.NotificationPermissionAsked.trackEvent(mapOf("requestedFrom" to requestedFrom, "accepted" to accepted))
                    continuation.resume(accepted)
                }
            }

        } else continuation.resume(true)
    }

    /**
     * Content for one notification. A null senderName routes the message through buildNotification
     * rather than the bold-sender layout.
     */
    data class NotificationMessage(
            val title: String?,
            val messageBody: String?,
            var bitmap: Bitmap?,
            val pendingIntent: PendingIntent?,
            val senderName: String? = null
            ) {
        /**
         * The argument order differs from the primary constructor: body first, then tap intent,
         * title and bitmap. senderName stays null.
         */
        constructor(content: String?, contentIntent: PendingIntent?, title: String?, bitmap: Bitmap?) : this(title, content, bitmap, contentIntent)
    }

    /**
     * A channel that does not exist yet counts as allowed, so the result then rests only on the
     * app-wide switch. An existing channel set to IMPORTANCE_NONE, or notifications turned off for
     * the whole app, gives false.
     */
    fun areNotificationsAllowed(notificationType: NotificationType): Boolean {
        val manager = NotificationManagerCompat.from(ctx)
        return (manager.getNotificationChannel(notificationType.getChannelID())?.let {
            it.importance != NotificationManager.IMPORTANCE_NONE
        } ?: true) && (
            manager.areNotificationsEnabled()
        )
    }

    fun postNotification(nm: NotificationMessage, notificationType: NotificationType, nrOfUnseen: Int, notificationID: String?, multilineText: Boolean) {
        // Messages with a sender name get the sender shown in bold before the text
        val notificationBuilder: Notification = if (nm.senderName.isNullOrEmpty()) buildNotification(nm, notificationType, ctx, nrOfUnseen, multilineText) else buildSimpleNotification(nm, notificationType, ctx, nrOfUnseen)
        // The channel is created on every post, whether or not the type is shownToUser. Creating a
        // channel whose ID already exists keeps the user's importance choice, so the check below
        // still sees it.
        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        val channel = NotificationChannel(
                notificationType.getChannelID(),
                notificationType.getChannelName(),
                NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description = notificationType.getChannelDescription()
        channel.setShowBadge(true)
        notificationManager?.createNotificationChannel(channel)
        // Only the analytics event depends on this check; notify is called either way.
        if (areNotificationsAllowed(notificationType)) {
            SegmentAnalyticsEvent.NotificationReceived.trackEvent(mapOf("notification" to notificationType.id))
        }
        // Posting with an ID already on screen replaces that notification.
        notificationManager?.notify(notificationType.getNotificationID(notificationID), notificationBuilder)
    }

    /**
     * The collapsed view gets the plain body, while the expanded view shows the sender in bold
     * followed by the body. If the body is null, only the title and the shared settings are set.
     */
    fun buildSimpleNotification(notificationMessage: NotificationMessage, type: NotificationType, context: Context, nrOfUnseen: Int): Notification {
        val mBuilder = NotificationCompat.Builder(
                context, type.getChannelID()
        )
        if (notificationMessage.title != null) {
            mBuilder.setContentTitle(notificationMessage.title)
        }

        if (notificationMessage.senderName != null && notificationMessage.messageBody != null) {
            mBuilder.setContentText(
                    notificationMessage.messageBody
            ).setTicker(notificationMessage.messageBody)

            val text = "${notificationMessage.senderName}: ${notificationMessage.messageBody}"
            val spannableString = SpannableString(text)

            // The end index senderName.length + 1 takes in the colon. For "Coach: Hi" it covers
            // indices 0 to 6, "Coach:", and leaves the space and the body regular.
            spannableString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    notificationMessage.senderName.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            mBuilder.setStyle(
                    NotificationCompat.BigTextStyle()
                            .bigText(spannableString)
            )
        }
        mBuilder.setSmallIcon(R.drawable.equilab_logo_notification).setColor(ContextCompat.getColor(context, R.color.colorPrimary))
        if (notificationMessage.bitmap != null) {
            mBuilder.setLargeIcon(notificationMessage.bitmap)
        }

        mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL).setNumber(nrOfUnseen)

        // Types with an expiry are removed by the system after that many milliseconds. A null
        // expiry leaves the notification until it is dismissed.
        type.expiryTimeMillis?.let { mBuilder.setTimeoutAfter(it) }

        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        // Auto-cancel clears the notification when it is tapped. A null pendingIntent means a tap
        // opens nothing.
        return mBuilder.setAutoCancel(true)
                .setContentIntent(notificationMessage.pendingIntent)
                .build()
    }

    /**
     * Both body branches set the same collapsed text and ticker. multilineText only adds
     * BigTextStyle, so the expanded view shows the full body. A null body sets no text in either
     * case.
     */
    fun buildNotification(notificationMessage: NotificationMessage, type: NotificationType, context: Context, nrOfUnseen: Int, multilineText: Boolean): Notification {
        val mBuilder = NotificationCompat.Builder(
                context, type.getChannelID()
        )

        if (notificationMessage.title != null) {
            mBuilder.setContentTitle(notificationMessage.title)
        }

        if (notificationMessage.messageBody != null && !multilineText) {
            mBuilder.setContentText(
                    notificationMessage.messageBody
            ).setTicker(notificationMessage.messageBody)
        } else if (notificationMessage.messageBody != null && multilineText){
            mBuilder.setContentText(
                    notificationMessage.messageBody
            ).setTicker(notificationMessage.messageBody)

            mBuilder.setStyle(
                    NotificationCompat.BigTextStyle()
                            .bigText(notificationMessage.messageBody)
            )
        }

        mBuilder.setSmallIcon(R.drawable.equilab_logo_notification).setColor(ContextCompat.getColor(context, R.color.colorPrimary))
        if (notificationMessage.bitmap != null) {
            mBuilder.setLargeIcon(notificationMessage.bitmap)
        }

        mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL).setNumber(nrOfUnseen)

        type.expiryTimeMillis?.let { mBuilder.setTimeoutAfter(it) }

        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        return mBuilder.setAutoCancel(true)
                .setContentIntent(notificationMessage.pendingIntent)
                .build()
    }

    /**
     * Types shown to the user get their channel created or refreshed. All other types have any
     * existing channel deleted, which removes it from the app's notification settings.
     */
    fun createChannels() {
        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        NotificationType.values().forEach {
            if (it.shownToUser()) {
                val channel = NotificationChannel(
                        it.getChannelID(),
                        it.getChannelName(),
                        NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.description = it.getChannelDescription()
                channel.setShowBadge(true)
                notificationManager?.createNotificationChannel(channel)
            } else {
                notificationManager?.deleteNotificationChannel(it.getChannelID())
            }
        }
    }

}
