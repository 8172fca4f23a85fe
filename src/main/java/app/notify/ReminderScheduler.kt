/*
 * Schedules and cancels the app's local reminders through AlarmManager, and registers location
 * geofences through Play Services. Every alarm is a broadcast PendingIntent identified by its
 * request code and receiver class, so each cancel method rebuilds an intent with the same code and
 * class to reach the alarm a schedule method set. Weekly summaries get request codes built from a
 * base, the day of year and the minute. A preference flag decides whether scheduleAlarm first
 * sweeps the old codes for the target day. Geofencing starts in registerNearbyGeofences, which
 * fetches the last training's first point and the first stable asynchronously and hands each
 * location it finds to addGeofence.
 */
package app.notify

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import app.training2.TrainingFileLoader
import app.training.TrainingFileType
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.R
import horse.schvung.equilab.localNotification.AlarmReceiver
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.trainings.DownloadTrainings
import horse.schvung.equilab.notifications.NearStableNotificationReceiver
import horse.schvung.equilab.notifications.TrainingInterruptionNotification
import horse.schvung.equilab.notifications.TrialReminderNotification
import horse.schvung.equilab.notifications.WeeklySummaryNotification
import org.joda.time.DateTime
import training.LatLongPoint
import java.util.Calendar
import java.util.Date

class ReminderScheduler {
    private val alarmManager: AlarmManager = App.getContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Base of the weekly summary request codes: a Sunday alarm on day of year 100 at 20:10 gets
     * 27030 + 100 + 10 = 27140.
     */
    private val baseRequestCode = 27030
    /**
     * Holds the IssueWithSeveralAlarm9MarsIsSolved flag, which rescheduleWeeklySummaries sets to
     * true and scheduleAlarm reads.
     */
    private val preferences = App.getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE)

    fun scheduleAlarm(time: DateTime, requestCode: Int, tClass: Class<*>, allowInDoze: Boolean = false) {
        // Until rescheduleWeeklySummaries has run once, every call first cancels the sixty weekly
        // summary codes for the target time's day of year, whatever tClass is being scheduled.
        val issue9MarsIsSolved = preferences.getBoolean("IssueWithSeveralAlarm9MarsIsSolved", false)

        if (!issue9MarsIsSolved) {
            cancelWeeklySummaries(time)
        }

        val timeForAlarm: Long = time.millis
        val intent: Intent = Intent(App.getContext(), tClass)

        val pendingIntentFlag: Int = PendingIntent.FLAG_IMMUTABLE

        // The alarm is matched by requestCode plus receiver class, and extras play no part in the
        // match. Scheduling again with the same pair replaces the earlier alarm.
        val pendingIntent: PendingIntent =
            PendingIntent.getBroadcast(App.getContext(), requestCode, intent, pendingIntentFlag)

        // Exact delivery that also works while idle is used only when the caller asks for it. On
        // Android 12 and later it also needs exact alarms to be allowed; otherwise the alarm falls
        // back to an inexact set that the system may delay.
        if (allowInDoze && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()))
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, timeForAlarm, pendingIntent
            )
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeForAlarm, pendingIntent)
    }

    fun cancelSaveTrainingReminder() {
        // Uses the same request code and AlarmReceiver class as scheduleSaveTrainingReminder, so
        // this PendingIntent matches the alarm set there and cancelling it removes that alarm.
        val acceptedNotificationIdentifier: Int = NotificationType.SaveTrainingReminder.getNotificationID(null)
        val intent: Intent = Intent(App.getContext(), AlarmReceiver::class.java)
        val pendingIntentFlag: Int = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE
                else
                    0
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(
            App.getContext(),
            acceptedNotificationIdentifier,
            intent,
            pendingIntentFlag
        )
        val alarmManager: AlarmManager =
            App.getContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    fun cancelTrainingInterruption() {
        // Matches the request code and receiver class that scheduleTrainingInterruption passes to
        // scheduleAlarm.
        val id = NotificationType.TrainingInterruption.getNotificationID(null)
        val intent: Intent =
            Intent(App.getContext(), TrainingInterruptionNotification::class.java)
        val pendingIntent: PendingIntent? = PendingIntent.getBroadcast(
            App.getContext(),
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        alarmManager.cancel(pendingIntent)
    }

    fun cancelTrialReminder() {
        // Matches the request code and receiver class that scheduleTrialReminder passes to
        // scheduleAlarm.
        val id: Int = NotificationType.TrialReminder.getNotificationID(null)
        val intent: Intent = Intent(App.getContext(), TrialReminderNotification::class.java)
        val pendingIntent: PendingIntent? = PendingIntent.getBroadcast(
            App.getContext(), id, intent, PendingIntent.FLAG_IMMUTABLE)
        alarmManager.cancel(pendingIntent)
    }

    /** Fetches the first point of the last training's filtered location file. */
    fun fetchLastTraining(callback: (LatLongPoint?) -> Unit) {
        val userData = DataCache.instance.getUserData()
        // The last key in the map's iteration order counts as the last training. Missing user data
        // or an empty map ends with a null callback.
        val lastTrainingId = userData?.trainings?.keys?.toList()?.lastOrNull()
        if (lastTrainingId == null) {
            callback(null)
            return
        }

        // A missing or manual training reports null; otherwise the first filtered point is
        // reported, or null when the loader gives no points.
        DownloadTrainings.getTraining(lastTrainingId) { detail ->
            if (detail == null || detail.isManualTraining == true) {
                callback(null) // manual → no geofence
                return@getTraining
            }
            TrainingFileLoader().fetchFile(TrainingFileType.LocationFiltered, detail.id, filteredLocationCallback = { pts ->
                callback(pts?.getOrNull(0))
            })
        }
    }

    /** Fetches the user's first stable. */
    fun fetchFirstStable(callback: (Stable) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        val userData = DataCache.instance.getUserData()
        // With no user data or no stable, the method returns without calling callback. A failed
        // read, or a document that doesn't map to Stable, also leaves callback uncalled.
        val firstStableId = userData?.stables?.keys?.firstOrNull() ?: run { return }
        db.document("stables/$firstStableId").get().addOnSuccessListener {
            val stable = it.toObject(Stable::class.java)
            if (stable != null)
                callback(stable)
        }
    }

    /** Cancels the weekly summary alarms for every minute of the given time's hour. */
    fun cancelWeeklySummaries(date: DateTime) {
        // Cancels request codes base + day + 0 through base + day + 59, which covers a weekly
        // alarm at any minute of that day; for example, day 100 covers 27130 to 27189.
        for (i in 0 until 60) {
            val calendarDate: DateTime = date.withMinuteOfHour(i)
            val intent = Intent(App.getContext(), WeeklySummaryNotification::class.java)
            val pendingIntent: PendingIntent = PendingIntent.getBroadcast(
                App.getContext(),
                baseRequestCode + calendarDate.dayOfYear +
                        calendarDate.minuteOfHour, intent,
                PendingIntent.FLAG_IMMUTABLE)

            alarmManager.cancel(pendingIntent)
        }
    }

    /** Builds up to four upcoming “Sunday 20:10” times. */
    fun buildWeeklySummaryTimes(): List<DateTime> {
        val result = mutableListOf<DateTime>()
        for (i in 0..3) {
            val calendarDate: DateTime = DateTime()
            // withDayOfWeek(7) moves to the Sunday of the current ISO week, which is today or
            // later, and keeps the current time of day; i then steps one to three weeks further.
            val sunday: DateTime = calendarDate.withDayOfWeek(7).plusDays(i * 7)
            // The current day itself is skipped when it is a Sunday. So on a Wednesday four
            // Sundays are returned, and on a Sunday only the next three.
            if (calendarDate.dayOfYear != sunday.dayOfYear && sunday.isAfterNow) {
                // The hour is replaced only after the day check, so a Sunday that passed the check
                // keeps its place even if its 20:10 has gone by.
                val alarm: DateTime = sunday.withHourOfDay(20).withMinuteOfHour(10)
                result.add(alarm)
            }
        }
        return result
    }

    fun toLocation(stable: Stable): Location? {
        // A stable missing either coordinate gives null, and callers then add no geofence for it.
        val lat = stable.lat ?: return null
        val lon = stable.lon ?: return null
        return Location("").apply {
            latitude = lat
            longitude = lon
        }
    }

    fun addGeofence(location: Location, requestId: String) {
        // A 350 m circle that fires on entry and never expires; its entry may be reported up to 20
        // minutes (1,200,000 ms) late.
        val geofence: Geofence = Geofence.Builder()
            .setRequestId(requestId)
            .setCircularRegion(location.latitude, location.longitude, 350f)
            .setNotificationResponsiveness(20 * 60 * 1000)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
            .build()

        val geofencingRequest:GeofencingRequest = GeofencingRequest.Builder().apply {
            // Also fires straight away if the device is already inside the circle when the
            // geofence is added.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            addGeofence(geofence)
        }.build()

        // Reads as (Android 10+ with background location) or (older versions with fine location).
        // Without the matching permission nothing is registered and no analytics event is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && ContextCompat.checkSelfPermission(
                App.getContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(App.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {

            val intent: Intent = Intent(App.getContext(), NearStableNotificationReceiver::class.java)
            // Mutable on Android 12 and later so the system can add the transition data to the
            // intent; FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent.
            val flags: Int = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE
                    else
                        0
            // Both geofences use request code 0 and the same receiver, so they share one
            // PendingIntent, and their request ids tell them apart.
            LocationServices.getGeofencingClient(App.getContext())
                .addGeofences(geofencingRequest, PendingIntent.getBroadcast(App.getContext(), 0,
                    intent, flags))
            // Logged once the request is submitted. The returned task isn't checked, so a rejected
            // request is still counted.
            FirebaseAnalytics.getInstance(App.getContext()).logEvent("user_has_setup_geofence", null)
        }
    }

    fun registerNearbyGeofences() {

        // The two fetches run on their own, so either geofence may be added without the other, and
        // in either order.
        fetchLastTraining { pt ->
            pt?.let {
                val loc = Location("").apply {
                    latitude = it.latitude; longitude = it.longitude
                }
                // Reusing the same request id means a later registration replaces the earlier
                // geofence instead of adding another one.
                addGeofence(loc, "NearLastTraining")
            }
        }
        fetchFirstStable { s -> toLocation(s)?.let { addGeofence(it,
            "NearStable") } }
    }

    fun scheduleSaveTrainingReminder() {
        // Fires one hour from now.
        val calendar = Calendar.getInstance().apply { add(Calendar.HOUR, 1) }

        val acceptedNotificationIdentifier:Int = NotificationType.SaveTrainingReminder.getNotificationID(null)
        val intent:Intent = Intent(App.getContext(), AlarmReceiver::class.java).apply {
            putExtra("title", App.getContext().getString(R.string.notification_save_training_reminder_title))
            putExtra( "note", App.getContext().getString(R.string.notification_save_training_reminder_description))
        }

        // Combined below with FLAG_UPDATE_CURRENT, so a matching PendingIntent that already exists
        // gets the new title and note extras.
        val flags:Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE
            else
                0


        val pendingIntent:PendingIntent? = PendingIntent.getBroadcast(App.getContext(),
            acceptedNotificationIdentifier, intent, PendingIntent.FLAG_UPDATE_CURRENT or flags)

        // Unlike scheduleAlarm, there is no inexact fallback: on Android 12 and later without
        // exact-alarm permission, no reminder is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms())
            alarmManager.setExact( AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent )
    }

    fun scheduleTrainingInterruption(delayInSeconds: Int, hitSecondsOfFalsePositive: Int) {
        val timeForInterruption: Calendar = Calendar.getInstance()
        // For example, a delay of 300 s plus 60 s of false positive places the alarm 360 s from
        // now.
        timeForInterruption.add(Calendar.SECOND, delayInSeconds + hitSecondsOfFalsePositive)

        val date: Date = timeForInterruption.time

        val id: Int = NotificationType.TrainingInterruption.getNotificationID(null)
        // Passes true for allowInDoze, so this alarm gets exact delivery while idle whenever exact
        // alarms are permitted.
        scheduleAlarm(
            DateTime(date),
            id, TrainingInterruptionNotification::class.java, true
        )
    }

    fun scheduleTrialReminder(quick: Boolean) {
        val timeForTrialReminder = Calendar.getInstance()
        // A quick reminder fires after one minute, otherwise after five days. allowInDoze stays
        // false, so the alarm is set inexactly.
        if (!quick) {
            timeForTrialReminder.add(Calendar.DAY_OF_MONTH, 5)
        } else {
            timeForTrialReminder.add(Calendar.MINUTE, 1)
        }

        val date: Date = timeForTrialReminder.time
        val id = NotificationType.TrialReminder.getNotificationID(null)
        scheduleAlarm(
            DateTime(date),
            id, TrialReminderNotification::class.java
        )
    }

    fun rescheduleWeeklySummaries() {
        // The old alarms of every Sunday are cancelled before any is set, since a later Sunday's
        // cancel range also covers an earlier Sunday's request code.
        val times = buildWeeklySummaryTimes()
        times.forEach { cancelWeeklySummaries(it) }
        // Set before scheduling so the scheduleAlarm calls below skip their own sweep. Without
        // this, that sweep would cancel the alarm just set for the previous Sunday.
        preferences.edit().putBoolean("IssueWithSeveralAlarm9MarsIsSolved", true).apply()
        // Each Sunday gets its own request code from its day of year and minute, so all up to four
        // alarms exist side by side.
        times.forEach { time ->
            scheduleAlarm(
                time, baseRequestCode + time.dayOfYear +
                        time.minuteOfHour, WeeklySummaryNotification::class.java
            )
        }
    }
}
