/*
 * Shows a local notification whenever this broadcast is received, taking its title and text from
 * the "title" and "note" extras. Tapping it opens TabActivity with NotificationActivity's parent
 * stack behind it. The channel is created before every post, and each post uses notification id 0.
 */
package horse.schvung.equilab.localNotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import horse.schvung.equilab.R
import horse.schvung.equilab.reactActivities.NotificationActivity
import horse.schvung.equilab.tabs.TabActivity

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Used for tapping the notification.
        val pendingIntent = TaskStackBuilder.create(context)
            .run {
                addParentStack(NotificationActivity::class.java)
                addNextIntent(Intent(context, TabActivity::class.java))
                // From API 31 a PendingIntent must state its mutability. FLAG_UPDATE_CURRENT with
                // request code 0 keeps reusing and updating the same PendingIntent.
                val flag = if (Build.VERSION.SDK_INT >= 31)
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT
                getPendingIntent(0, flag)
            }

        val notification = Notification.Builder(
            context,
            "horse.schvung.equilab.localNotification"
        )
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("note"))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()


        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel id must match the one given to the builder. Android ignores creating a
        // channel that already exists.
        manager.createNotificationChannel(
            NotificationChannel(
                "horse.schvung.equilab.localNotification",
                "NotificationDemo",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )

        // Id 0 is fixed, so a new notification replaces any earlier one still showing.
        manager.notify(
            0,
            notification
        )
    }

    companion object
}
