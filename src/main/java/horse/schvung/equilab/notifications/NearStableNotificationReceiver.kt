/*
 * Handles geofence broadcasts around the user's stable and, when the gating rules allow, posts a
 * reminder notification. onReceive validates the intent and the geofencing event, then asks
 * shouldNotify. On success it calls showNotification and stores the current time as
 * LastNotification in the SettingsActivity preferences, which shouldNotify reads on the next
 * trigger. showNotification builds the text from the active horse's name, attaches the
 * PendingIntent from createContentIntent, and posts asynchronously after fetching the unseen
 * count.
 */
package horse.schvung.equilab.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.google.android.gms.location.GeofencingEvent
import app.notify.UnseenCountProvider
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.Experiments
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.Hours
import org.joda.time.Minutes
import app.lannetro.simpleClassName
import time.Clock
import java.util.Calendar

class NearStableNotificationReceiver : BroadcastReceiver() {
    /**
     * A tap opens MainActivity with extras marking a near-stable click. FLAG_ACTIVITY_CLEAR_TOP
     * clears any activities above an existing MainActivity in the task.
     */
    fun createContentIntent(context: Context): PendingIntent {
        val contentIntent = Intent(context, MainActivity::class.java)
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        contentIntent.putExtra("NotificationClicked", true)
        val type = NotificationType.NearStable
        contentIntent.putExtra("notificationId", type.id)
        contentIntent.putExtra("NotificationType", "nearStableNotificationClicked")
        // Android 12 (S) and later require every PendingIntent to declare mutability, so
        // FLAG_MUTABLE is added there. FLAG_ONE_SHOT lets the intent be sent only once.
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_ONE_SHOT
            }
        return PendingIntent.getActivity(
            context,
            type.getNotificationID(null),
            contentIntent,
            flags,
        )
    }

    /**
     * There is a geofence around the stable.
     * When it fires, we can send a notification to the user, if they have not received one recently.
     */
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        Log.d(simpleClassName(), "onReceive")

        // Without an intent nothing happens, and without a context the whole check is skipped too.
        if (intent == null) {
            return
        }

        if (context != null) {
            // An intent that holds no geofencing event yields null and ends processing.
            val geofencingEvent = GeofencingEvent.fromIntent(intent) ?: return

            // An errored event posts nothing and leaves LastNotification untouched.
            if (geofencingEvent.hasError()) {
                val params =
                    Bundle().apply {
                        putBoolean("geofenceError", true)
                    }
                return
            }

            // The timestamp is written as soon as showNotification returns, while the post is
            // still pending in its coroutine. The 10-hour gap therefore starts even if the post
            // later fails.
            if (shouldNotify(context)) {
                showNotification(context)

                // last notification sent now
                context
                    .getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("LastNotification", Calendar.getInstance().timeInMillis)
                    .apply()
            }
        }
    }

    fun shouldNotify(context: Context): Boolean {
        val className = simpleClassName()

        val settings = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)

        // Have we notified them in the last 10 hours?
        val lastNotificationSent = DateTime(settings.getLong("LastNotification", 0))

        val timeNow = DateTime(Calendar.getInstance().timeInMillis)

        // A missing LastNotification defaults to 0, the epoch, so a first trigger passes the gap
        // check. hoursBetween counts whole hours only: a gap of 10 h 59 min yields 10 and fails
        // the > 10 test, so at least 11 full hours must pass.
        val hoursSinceLastNotification = Hours.hoursBetween(lastNotificationSent, timeNow).hours

        // Is it night?
        val notDuringNight = timeNow.hourOfDay < 23 && timeNow.hourOfDay > 6

        // Has the user opened the App recently?
        val minutesSinceLastOpen =
            Minutes
                .minutesBetween(
                    DateTime(settings.getString("LastAppOpen", Clock.now())),
                    timeNow,
                ).minutes

        val trainingActive = App.getInstance().isTrainingTracking

        val notificationEnabled = NotificationType.NearStable.isEnabled

        // All conditions must hold. Daytime means hourOfDay 7 to 22, so 06:59 and 23:00 both
        // block. The app must have gone unopened for at least 20 minutes, where a missing
        // LastAppOpen falls back to the string from Clock.now(). No training may be tracking, the
        // NearStable type must be enabled, and the LocationReminder experiment must be on.
        val shouldNotify =
            notDuringNight &&
                minutesSinceLastOpen >= 20 &&
                hoursSinceLastNotification > 10 &&
                !trainingActive &&
                notificationEnabled &&
                Experiments.LocationReminder().isEnabled()

        // On refusal each input is logged at debug level. The experiment flag is not among them.
        if (!shouldNotify) {
            Log.d(className, "notDuringNight: $notDuringNight")
            Log.d(className, "minutesSinceLastOpen: $minutesSinceLastOpen")
            Log.d(className, "hoursSinceLastNotification: $hoursSinceLastNotification")
            Log.d(className, "trainingActive: $trainingActive")
            Log.d(className, "notificationEnabled: $notificationEnabled")
            val bundle =
                Bundle().apply {
                    putBoolean("notDuringNight", notDuringNight)
                    putBoolean("minutesSinceLastOpen >= 20", minutesSinceLastOpen >= 20)
                    putBoolean("hoursSinceLastNotification > 10", hoursSinceLastNotification > 10)
                    putBoolean("!trainingActive", !trainingActive)
                    putBoolean("notificationEnabled", notificationEnabled)
                }
        }

        return shouldNotify
    }

    fun showNotification(context: Context) {
        val title =
            App
                .getInstance()
                .resources
                .getString(R.string.notification_near_stable_notification_title)
        // The with-horse text is used only when an active horse with a non-null name exists;
        // otherwise the without-horse string is used.
        val horse = ActiveHorseHandler.getActiveHorse()
        val horseName = horse?.name
        val description =
            if (horseName == null) {
                App
                    .getInstance()
                    .resources
                    .getString(R.string.notification_near_stable_notification_without_horse)
            } else {
                App
                    .getInstance()
                    .resources
                    .getString(R.string.notification_near_stable_notification_with_horse, horseName)
            }

        val notificationHelper = NotificationHelper(context)
        val notificationMessage =
            NotificationHelper.NotificationMessage(
                title = title,
                messageBody = description,
                bitmap = null,
                pendingIntent = createContentIntent(context),
            )

        val unseenCountProvider = UnseenCountProvider()
        // The count fetch and the post run after onReceive has returned; goAsync keeps the
        // broadcast alive until the post. A null count is posted as 0.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            val count = unseenCountProvider.fetchUnseenNotificationCount()
            notificationHelper.postNotification(
                notificationMessage,
                NotificationType.NearStable,
                count ?: 0,
                null,
                true,
            )
            pendingResult?.finish()
        }
    }
}
