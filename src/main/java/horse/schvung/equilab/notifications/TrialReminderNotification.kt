/*
 * Posts a trial reminder notification whenever its broadcast arrives. It uses a fixed "2" as the
 * description's format argument and the app logo as the bitmap, and the unseen count is fetched on
 * a background coroutine before posting. Tapping the notification opens settings above the profile
 * tab.
 */
package horse.schvung.equilab.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import app.notify.UnseenCountProvider
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.settings.SettingsActivity
import horse.schvung.equilab.tabs.TabActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrialReminderNotification : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // getActivities builds a back stack with the profile tab underneath and SettingsActivity
        // on top, so Back from settings lands on the profile. Request code 0 with
        // FLAG_UPDATE_CURRENT makes a later reminder update the same PendingIntent instead of
        // creating another, and FLAG_IMMUTABLE forbids filling in the intent later.
        val backIntent = PendingIntent.getActivities(
            context, 0,
            arrayOf(TabActivity.createDefaultIntent(context, TabFragment.PROFILE), Intent(context, SettingsActivity::class.java)),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = context.getString(R.string.notification_trial_reminder_title)
        val description = context.getString(R.string.notification_trial_reminder_description, "2")
        val notificationHelper = NotificationHelper(context)
        val notificationMessage = NotificationHelper.NotificationMessage(
            title = title,
            messageBody = description,
            bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.equilab_logo_512_512),
            pendingIntent = backIntent
        )
        val unseenCountProvider = UnseenCountProvider()
        // The post runs after onReceive returns, while goAsync keeps the broadcast alive, and a
        // null unseen count is posted as 0.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            val count = unseenCountProvider.fetchUnseenNotificationCount()
            notificationHelper.postNotification(
                notificationMessage,
                NotificationType.TrialReminder,
                count ?: 0,
                null,
                true,
            )
            pendingResult?.finish()
        }
    }
}
