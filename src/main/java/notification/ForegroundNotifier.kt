/*
 * Keeps the latest minutes, seconds and distance in fields and rebuilds the whole notification
 * from all three on each change, so an update to one value shows it beside the last known others.
 * updateTime and updateDistance only store their value and call post; buildNotification can also
 * be called on its own to get the notification without posting it.
 */
package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.DuringTrainingActivity
import horse.schvung.equilab.models.enums.DistanceLongUnit
import java.util.Locale

/**
 * The ongoing notification of a running training: elapsed time and distance, opening the
 * training screen on a tap. Each update posts it again under notificationId.
 */
class ForegroundNotifier(private val context: Context, private val notificationId: Int) {
    /**
     * These start at zero, so a notification built before any update reads 0:00 with a distance of
     * 0.
     */
    private var minutes = 0
    private var seconds = 0
    private var distance = 0f

    /**
     * The channel is created again on every build; creating a channel whose id already exists does
     * not fail.
     */
    fun buildNotification(): Notification {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.applicationInfo.loadLabel(context.packageManager), NotificationManager.IMPORTANCE_LOW)
        )
        val intent = PendingIntent.getActivity(
            context, 0, Intent(context, DuringTrainingActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val unit = DistanceLongUnit.chosen()
        // Locale.US keeps a dot as the decimal separator whatever the device language; e.g. 5
        // minutes, 7 seconds and a converted distance of 1.234 give "5:07  1.23" followed by the
        // unit's abbreviation.
        val text = String.format(
            Locale.US, "%d:%02d  %.2f %s", minutes, seconds, unit.convert(distance.toDouble()), unit.abbrLabel()
        )
        // Ongoing keeps the notification from being swiped away, and only-alert-once keeps the
        // repeated reposts from sounding or vibrating again.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(text)
            .setSmallIcon(R.drawable.equilab_logo_notification)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            .setContentIntent(intent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    fun updateTime(minutes: Int, seconds: Int) {
        this.minutes = minutes
        this.seconds = seconds
        post()
    }

    /**
     * distance is in metres.
     */
    fun updateDistance(distance: Float) {
        this.distance = distance
        post()
    }

    /**
     * The full notification is rebuilt rather than one field changed, so each post carries both
     * the stored time and the stored distance.
     */
    private fun post() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, buildNotification())
    }

    companion object {
        const val CHANNEL_ID = "during_training"
    }
}
