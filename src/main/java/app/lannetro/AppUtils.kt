/*
 * Collects stateless helpers shared by the app: locale and feature checks, dialogs, bitmap
 * loading, formatting, training-data conversion into React Native maps, and diagnostics. Most
 * helpers read process-wide singletons (the Firebase instances, cached user and premium data,
 * saved preferences, the training manager) on each call and keep no state here. Training
 * conversion runs in a fixed order: assignSpeeds fills stride speeds from time-sorted locations,
 * then toLocationMaps and strideToMap turn locations and strides into bridge maps for the
 * JavaScript side. A few helpers write to preferences as a side effect, so calling them again
 * gives a different result.
 */
package app.lannetro

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.location.Location
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings

import androidx.core.os.ConfigurationCompat

import app.training2.TrainingManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.sensorHandler.SensorService
import horse.schvung.equilab.localNotification.AlarmReceiver
import horse.schvung.equilab.models.UserChat
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.PremiumCache

import kotlin.coroutines.resume
import kotlin.math.roundToInt

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await

import location.stride.LocationCustom

import elrelio.Gait

import org.joda.time.DateTime
import org.joda.time.Days

import time.Clock

import training.Training
import training.TrainingPoint

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.io.IOException
import java.text.Normalizer
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object AppUtils {
    /**
     * Asks Firestore for at most one trail owned by ownerId, since only existence matters. Any
     * exception, such as a network or permission failure, is swallowed and yields false, so
     * callers can't tell a failed query from an owner with no trails.
     */
    suspend fun hasTrailsFor(ownerId: String): Boolean {
        try {
            val snap = FirebaseFirestore.getInstance()
                .collection("trails")
                .whereEqualTo("ownerId", ownerId)
                .limit(1)
                .get()
                .await()
            return !snap.isEmpty
        } catch (ex: Exception) {
        }
        return false
    }

    fun isRepackagingEnabled(): Boolean {
        val feature = FeatureFlag.PREMIUM_REPACKAGING.enabled()
        return feature
    }

    fun isPixelWithValuesSwitch(): Boolean {
        // Matches any model string that contains "Pixel" in any case, so variants such as "Pixel
        // 7a" also count.
        val isPixel = Build.MODEL.contains("Pixel", ignoreCase = true)
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        // Both conditions must hold; a device that is not a Pixel ignores the remote switch.
        val hasValuesSwitch = remoteConfig.getBoolean("values_switch_active")
        return isPixel && hasValuesSwitch
    }

    fun isIcelandicActiveHorse(): Boolean {
        val activeHorse = ActiveHorseHandler.activeHorse
        // False when no horse is active, so callers need no null check of their own.
        return activeHorse != null && activeHorse.isIcelandic
    }

    fun isShowJumpsSelected(): Boolean {
        val store = AppPrefs
        // Exact, case-sensitive match against the stored promo code; "show jumps" would not match.
        return store.promoCode == "Show Jumps"
    }

    fun isSettingEnabled(): Boolean {
        return AppPrefs.safetyTrackingEnabled
    }

    fun isNordicLocale(): Boolean {
        // Reads the device-wide system configuration, not the app's resources, so an app-level
        // language override does not change the result.
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        val nordicCountryCodes = arrayOf("SE", "DK", "NO", "IS", "FI")
        val nordicLanguageCodes = arrayOf("SV", "DA", "NB", "IS", "FI")
        val defaultLocale = Locale.getDefault()
        val defaultLanguageCode = defaultLocale.language
        for (i in 0 until locales.size()) {
            // A locale matches on either its country or its language code, compared upper-cased.
            // For example, en_SE matches by country and sv_US by language.
            if (nordicCountryCodes.contains(locales.get(i)?.country?.uppercase())) {
                return true
            }
            if (nordicLanguageCodes.contains(locales.get(i)?.language?.uppercase())) {
                return true
            }
        }
        // After the configured locales, only the language of the JVM default locale is checked,
        // not its country.
        if (nordicLanguageCodes.contains(defaultLanguageCode.uppercase())) {
            return true
        }
        return false
    }

    fun hasPremium(): Boolean {
        val state = PremiumCache.getInstance().currentPremiumState
        // A missing premium state counts as no premium.
        return state?.hasPremium ?: false
    }

    val isAvailable: Boolean
        get() = true

    /**
     * True when a configured locale's country is one where Agria insures horses.
     */
    val isFromAgriaCountry: Boolean
        get() = localeMatches(arrayOf(), arrayOf("SE", "NO", "DK", "FI", "GB"))

    /**
     * Generic form of the Nordic check: true if any configured system locale has a listed country
     * or language, or if the default locale's language is listed. Both arrays hold upper-case
     * codes. With an empty languages array, as in isFromAgriaCountry, only locale countries can
     * match.
     */
    fun localeMatches(languages: Array<String?>, countries: Array<String?>): Boolean {
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        val defaultLocale = Locale.getDefault()
        val defaultLanguageCode: String? = defaultLocale.language

        // Check country and language codes of each configured locale.
        for (i in 0 until locales.size()) {
            if (countries.contains(locales.get(i)?.country?.uppercase())) {
                return true
            }
            if (languages.contains(locales.get(i)?.language?.uppercase())) {
                return true
            }
        }
        if (languages.contains(defaultLanguageCode?.uppercase())) {
            return true
        }
        return false
    }
    /**
     * Converts the given Location into a LocationCustom stamped with the location's time
     */
    fun toLocationSample(l: Location): LocationCustom {
        // The location's own time is in epoch milliseconds, converted to Double to fit the time
        // field.
        return toLocationSampleAt(l, l.time.toDouble())
    }

    /**
     * Copies every field unchanged except time, which is replaced, so a fix can be re-stamped on
     * another clock.
     */
    fun toLocationSampleAt(l: Location, newTimestamp: Double): LocationCustom {
        return LocationCustom(
            accuracy = l.accuracy,
            speed = l.speed,
            latitude = l.latitude,
            longitude = l.longitude,
            time = newTimestamp,
            altitude = l.altitude,
            bearing = l.bearing,
            verticalAccuracyMeters = l.verticalAccuracyMeters
        )
    }

    fun createConfirmDialog(
        context: Context,
        title: String?,
        message: String?,
        isCancelable: Boolean = true,
        onConfirm: (() -> Unit)? = null
    ): AlertDialog {
        // With no callback the OK button gets no listener and only closes the dialog.
        val listener = if (onConfirm != null) {
            DialogInterface.OnClickListener { _, _ -> onConfirm() }
        } else {
            null
        }
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(isCancelable)
            .setPositiveButton(context.getString(R.string.general_ok), listener)
            .create()
    }

    /**
     * A dialog with an OK button; onDismiss runs however it is closed.
     */
    fun showAlert(context: Context, title: String?, message: String?, onDismiss: (() -> Unit)? = null): AlertDialog {
        // The dismiss listener fires on OK, back press or outside touch, because the dialog keeps
        // its cancelable default of true.
        return createConfirmDialog(context, title, message).apply {
            setOnDismissListener { onDismiss?.invoke() }
        }
    }

    /**
     * Whether the premium intro was already offered to this user on this device. From this call
     * on it counts as offered.
     */
    fun hasSeenAndroidPremiumIntro(uid: String): Boolean {
        // The flag is per uid in a private preferences file, so another account on the same device
        // is asked again.
        val prefs = App.instance.getSharedPreferences("Premium", Context.MODE_PRIVATE)
        val key = "hasSeenAndroidPremiumIntro_$uid"
        val seen = prefs.getBoolean(key, false)
        // The flag is written before returning, so only the first call per uid returns false.
        // apply() saves asynchronously, but the in-memory preferences already show the new value
        // to later calls.
        prefs.edit().putBoolean(key, true).apply()
        return seen
    }

    fun nanosToSeconds(inNanos: Long): Double {
        // Truncates to whole milliseconds before dividing, so sub-millisecond precision is lost:
        // 1_234_567_890 ns gives 1234 ms, which returns 1.234.
        return TimeUnit.NANOSECONDS.toMillis(inNanos) / 1000.0
    }

    fun showPermissionSettingsDialog(
        act: Activity,
        message: String
    ) {
        AlertDialog.Builder(act)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.permission_huawei_action_settings) { di, _ ->
                // Open the app's details page in the system settings
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // A "package" URI naming this app makes the settings screen open on its own
                // details page, where permissions can be granted.
                val uri = Uri.fromParts("package", act.packageName, null)
                intent.data = uri
                act.startActivity(intent)
                di.dismiss()
            }
            .setNegativeButton(R.string.general_cancel){ di, _ ->
                di.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Shows a pre-permission explanation and suspends until the user picks an answer. Allow
     * resumes with true, and Don't allow, back press or outside touch resume with false. It
     * doesn't request the system permission itself; the caller does that after a true result.
     */
    suspend fun requestLocationPermission(activity: Activity): Boolean = suspendCancellableCoroutine { cont ->
        val dialog = androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.permission_pre_request_location_permission_title))
            .setMessage(activity.getString(R.string.permission_pre_request_location_permission_message))
            .setCancelable(true)
            .setPositiveButton(activity.getString(R.string.general_allow)) { dialog, _ ->
                dialog.dismiss()
                cont.resume(true)
            }
            .setNegativeButton(R.string.general_dont_allow) { dialog, _ ->
                dialog.dismiss()
                cont.resume(false)
            }
            .setOnCancelListener {
                // Guarded by isActive so a cancel that follows another resume does not resume the
                // continuation twice.
                if (cont.isActive) cont.resume(false)
            }
            .create()

        dialog.show()

        // If the calling coroutine is cancelled, the dialog is closed so it doesn't outlive the
        // suspended request.
        cont.invokeOnCancellation {
            dialog.dismiss()
        }
    }

    fun loadOrientedBitmap(uri: Uri, act: Activity): Bitmap? {
        val result: Bitmap?

        try {
            // From Android P on, the ImageDecoder result is returned straight away and the EXIF
            // rotation steps below are skipped. Mutable output is requested so callers can draw on
            // the bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val bitMapSource = ImageDecoder.createSource(act.contentResolver, uri)
                return ImageDecoder.decodeBitmap(bitMapSource) { decoder, _, _ ->
                    decoder.setMutableRequired(true)
                }
            }
            // Older decoding path; an IOException here returns null.
            result = MediaStore.Images.Media.getBitmap(act.contentResolver, uri)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

        var ei: ExifInterface
        try {
            // EXIF is read from a file path resolved from the URI, falling back to the raw URI
            // path. If neither works, the bitmap is returned unrotated.
            val path = ImageUtils.getPathFromUri(act, uri) ?: ""
            val uriPath = uri.path
            ei = if (path.isNotEmpty()) {
                ExifInterface(path)
            } else if (uriPath != null) {
                ExifInterface(uriPath)
            } else {
                return result
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return result
        }

        // A missing tag reads as ORIENTATION_UNDEFINED.
        val orientation: Int = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        val rotatedBitmap: Bitmap?

        val matrix = Matrix()
        // Only the three pure rotations are handled. Mirrored orientations and undefined leave the
        // matrix as identity, so the image keeps its decoded orientation.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 ->
                matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 ->
                matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 ->
                matrix.setRotate(270f)
        }

        // Applies the matrix over the full bitmap with filtering on. A 90 or 270 degree rotation
        // swaps the width and height of the output.
        rotatedBitmap = result?.let { Bitmap.createBitmap(it, 0, 0, result.width, result.height, matrix, true) }

        return rotatedBitmap
    }

    fun formatMinutes(durationInMs: Double): String {
        val durationLong = durationInMs.toLong()
        val minutes = (durationLong / 60).toString()
        return minutes
    }

    fun slugify(word: String, replacement: String = "-"): String {
        // NFD splits accented letters into a base letter plus combining marks, and the marks,
        // being non-ASCII, are dropped: "Café Noir!" becomes "Cafe Noir!".
        val nowhitespace = Normalizer.normalize(word, Normalizer.Form.NFD).replace("[^\\p{ASCII}]".toRegex(), "")
        // Punctuation is then removed, outer spaces trimmed, and inner whitespace runs replaced,
        // so "Cafe Noir!" becomes "cafe-noir".
        val slug = nowhitespace.replace("[^a-zA-Z0-9\\s]+".toRegex(), "").trim()
            .replace("\\s+".toRegex(), replacement)
        return slug.lowercase()
    }

    fun toStringList(arr: ReadableArray): List<String> {
        val result: MutableList<String> = ArrayList()
        for (r in arr.toArrayList()) {
            // Each element must be a String; any other bridge value (a number, null or map) throws
            // ClassCastException.
            result.add(r as String)
        }
        return result
    }

    fun roundTo(d: Double, places: Int): String {
        // Scales, rounds to the nearest integer and scales back: roundTo(3.14159, 2) gives
        // 314.159, then 314, then "3.14". Trailing zeros are not padded, so roundTo(2.5, 2) gives
        // "2.5". roundToInt limits the scaled value to the Int range.
        return ((d * Math.pow(10.0, places.toDouble())).roundToInt() / Math.pow(10.0, places.toDouble())).toString()
    }

    fun trimAndCapitalize(str: String?): String? {
        if (str == null) return null
        // Removes newlines anywhere and trims spaces and control characters at both ends before
        // capitalizing: " \nhello " becomes "Hello".
        var result = str.replace("\n", "").trim { it <= ' ' }
        if (result.isNotEmpty()) {
            result = result.substring(0, 1).uppercase() + result.substring(1)
        }
        return result
    }

    /**
     * Chooses a chart bucket size from the span in whole days. For example, 20 days gives "day",
     * 100 gives "week", 200 gives "month" and 800 gives "year".
     */
    fun getPeriodUnit(start: DateTime, end: DateTime): String {
        val diff = Days.daysBetween(start, end)
        val daysInBetween = diff.days

        return when {
            daysInBetween > 730 -> "year"
            daysInBetween > 119 -> "month"
            daysInBetween >= 28 -> "week"
            else -> "day"
        }
    }

    /**
     * Sets each stride's speed to the speed of the last location recorded before the stride
     */
    fun assignSpeeds(
        strides: List<TrainingPoint>,
        locations: List<LocationCustom>
    ): List<TrainingPoint> {
        // Both lists must be sorted by time, because the location index only moves forward across
        // all strides.
        var locationCounter = 0
        var currentSpeed = 0f
        for (stride in strides) {
            // Moves past every location earlier than this stride and keeps the last one's speed.
            // For example, locations at t=0 (2 m/s) and t=10 (3 m/s) give a stride at t=5 a speed
            // of 2, and strides before any location keep 0. A null speed leaves the previous value
            // in place.
            while (locations.size > locationCounter && locations[locationCounter].time < stride.timestamp) {
                locations.getOrNull(locationCounter)?.speed?.let {
                    currentSpeed = it
                }
                locationCounter++
            }
            stride.speed = currentSpeed.toDouble()
        }
        // The strides are changed in place; the returned list is the same instance.
        return strides
    }

    fun cancelPlannedTrainingAlarm(
        context: Activity,
        calendarID: String
    ) {
        // Rebuilds the same PendingIntent the alarm was scheduled with. AlarmManager.cancel only
        // matches if the request code (here the calendar-derived notification ID) and the intent's
        // component match the scheduled ones.
        val notificationID = NotificationType.PlannedTraining.getNotificationID(calendarID)
        val alarmIntent = Intent(context, AlarmReceiver::class.java)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val alarmPendingIntent = PendingIntent.getBroadcast(
            context,
            notificationID,
            alarmIntent,
            flags
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(alarmPendingIntent)
    }

    /**
     * Sets the training's stored date beside the current time read by four different clock APIs,
     * so the values can be compared in a log.
     */
    fun buildDateDebugInfo(training: Training): Map<String, Any> {
        return mapOf(
            "timestamp" to training.date,
            "date" to training.date.toDate(),
            "date_by_date_constructor" to Date(),
            "date_by_calendar" to Calendar.getInstance().time,
            "date_by_date_time" to DateTime()
        )
    }

    fun toLocationMap(location: LocationCustom, gait: Int): WritableMap {
        val resultMap = Arguments.createMap()
        // Null altitude, accuracy and speed are sent as 0.0, so the JavaScript side can't tell a
        // missing value from zero.
        resultMap.putDouble("time", location.time)
        resultMap.putDouble("lat", location.latitude)
        resultMap.putDouble("lon", location.longitude)
        resultMap.putDouble("altitude", location.altitude ?: 0.0)
        resultMap.putDouble("accuracy", location.accuracy?.toDouble() ?: 0.0)
        resultMap.putInt("gait", gait)
        resultMap.putDouble("speed", location.speed?.toDouble() ?: 0.0)
        return resultMap
    }

    fun strideToMap(stride: TrainingPoint): WritableMap {
        val resultMap = Arguments.createMap()
        resultMap.putDouble("time", stride.timestamp)
        resultMap.putDouble("duration", stride.duration)
        resultMap.putDouble("speed", stride.speed.toDouble())
        resultMap.putInt("gait", stride.gait)
        return resultMap
    }

    /**
     * Runs three checks: the service really running agrees with the app's tracking flag, the
     * running state matches what the caller expects at this step, and an expected running service
     * has a training id. For example, an expected service that is running and tracked but has a
     * null trainingId fails the third check.
     */
    fun logServiceState(partOfProgress: String, shouldServiceBeRunning: Boolean) {
        val app = App.getInstance()
        val isServiceRunningByFunction = app.isServiceRunning(SensorService::class.java)
        val shouldBeEqualTo = app.isTrainingTracking
        val areChecksConsistent = isServiceRunningByFunction == shouldBeEqualTo
        val isCorrectState = shouldServiceBeRunning == isServiceRunningByFunction
        val hasAllInfoLogged = !shouldServiceBeRunning || TrainingManager.trainingId != null
        // Nothing is logged when all checks pass; otherwise the breadcrumbs below are written and
        // then one non-fatal report is sent with them.
        if (!areChecksConsistent || !isCorrectState || !hasAllInfoLogged) {
            CrashReporter.log("Is correct state $isCorrectState")
            CrashReporter.log("Has all info $hasAllInfoLogged")
            CrashReporter.log("Part of progress $partOfProgress")
            CrashReporter.log("Printing three different ways of checking if service is running")
            CrashReporter.log("service function check $isServiceRunningByFunction")
            CrashReporter.log("service tracking handler check $shouldBeEqualTo")
            val trainingManager = TrainingManager
            CrashReporter.log("during training state ${trainingManager.phase} ")
            if (trainingManager.phase == TrainingManager.TrainingPhase.ActiveTraining) {
                CrashReporter.log("Starttime:${trainingManager.trainingAge}")
                CrashReporter.log("Trainingid:${trainingManager.trainingId}")
            }
            CrashReporter.log("Time now:${Clock.now()}")
            CrashReporter.recordNonFatal(Throwable("Interrupted Training: Services running in some ways"))
        }
    }

    fun dpToPx(dp: Int): Int {
        return try {
            // dp times screen density, truncated: 10 dp at density 2.75 gives 27 px. The fallback
            // value 30 is used unchanged as the pixel result.
            dp * Resources.getSystem().displayMetrics.density
        } catch (ex: StringIndexOutOfBoundsException) {
            CrashReporter.log("StringIndex out of bounds: ${ex.localizedMessage}")
            CrashReporter.recordNonFatal(Exception("dpToPx: out of bounds"))
            30f
        }.toInt()
    }

    fun isEnabled(): Boolean {
        return false
    }

    fun getBatteryLevel(context: Context): Int {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registering a null receiver registers nothing; it only returns the last sticky
            // battery broadcast. From Tiramisu on, an export flag must be given.
            context.registerReceiver(null, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(null, intentFilter)
        }
        val level: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

        // Gives a truncated percentage: level 45 of scale 100 gives 45, and level 1 of scale 3
        // gives 33.
        return (level.toFloat() / scale.toFloat() * 100.0f).toInt()
    }

    fun getValidChats(): Map<String, UserChat>? {
        // No cached user yields an empty map, while a cached user without a chats field yields
        // null; callers see the two cases differently.
        val data = DataCache.getInstance().userData ?: return hashMapOf()
        val chats = data.chats ?: return null
        val newChats = mutableMapOf<String, UserChat>()
        for (chat in chats) {
            // A chat is kept if it names a horse or a stable. Each dropped chat sends a separate
            // non-fatal report tagged with the user id.
            val isValidChat = chat.value.horseId != null || chat.value.stableId != null
            if (isValidChat) {
                newChats[chat.key] = chat.value
            } else {
                CrashReporter.recordNonFatal(Throwable("Invalid chat object"), mapOf(data.id to "userId"))
            }
        }
        return newChats
    }

    fun getSortedIdList(firebaseIds: HashMap<String, Any?>): List<String> {
        // Gives the keys in natural String order, which is case-sensitive, so upper-case ids sort
        // before lower-case ones.
        return firebaseIds.keys.sortedList()
    }

    fun Set<String>.sortedList(): List<String> {
        // Copies the keys into a new list, so sorting leaves the set untouched.
        return ArrayList<String>().also {
            it.addAll(this)
            it.sort()
        }
    }

    /**
     * The JvmName keeps the property getter from clashing on the JVM with the explicit
     * getUserDisplayName function below; the same holds for firestore and currentUserId.
     */
    @get:JvmName("userDisplayNameValue")
    val userDisplayName: String
        get() {
            val data = DataCache.getInstance().userData
            if (data == null) return ""
            // Trim removes the joining space when one part is empty: an empty last name gives
            // "Ann", not "Ann ".
            return "${data.firstName} ${data.lastName}".trim()
        }

    val currentLocale: Locale
        get() {
            val application = App.getInstance()
            // Reads the first locale of the app's own resources, which reflects an in-app language
            // override, unlike the system configuration read by the locale checks above.
            val overriddenLocale = application.resources.configuration.locales[0]
            return overriddenLocale
        }

    fun getLanguageCode(): String {
        return currentLocale.language
    }

    fun toLocationMaps(
        locationCustoms: List<LocationCustom>,
        strides: List<TrainingPoint>?,
    ): List<WritableMap> {
        val result = mutableListOf<WritableMap>()
        // With no strides, each location uses its own gait, or UNKNOWN when that is null.
        if (strides == null) {
            result.addAll(
                locationCustoms.map {
                    toLocationMap(
                        it,
                        it.gait?.toInt() ?: Gait.UNKNOWN.ordinal
                    )
                }
            )
            return result
        }
        var previousLocation: LocationCustom? = null
        for (location in locationCustoms) {
            // Gaps are measured in the units of the location time field. Only gaps longer than
            // 3000 get extra points for the strides strictly inside them.
            if (previousLocation != null && location.time > previousLocation.time + 3000) {
                // Gaps of more than 3000ms get extra points at this location, one per stride inside the gap
                val previousTimestamp = previousLocation.time
                val strideSelection = strides.filter {
                    it.timestamp < location.time && it.timestamp > previousTimestamp
                }
                // Starting from the first stride makes it compare equal to itself, so it is
                // skipped. For locations at 0 and 5000 with strides at 1000, 2000 and 3000, two
                // extra points are added at the 5000 location with the gaits of the 2000 and 3000
                // strides.
                var previousStride = strideSelection.firstOrNull()
                for (currentStride in strideSelection) {
                    // The first stride and any stride equal to the one before it are skipped
                    if (currentStride != previousStride) result.add(toLocationMap(location, currentStride.gait))
                    previousStride = currentStride

                }
            }
            // findLast searches from the end, so with time-sorted strides it finds the latest
            // stride at or before this location. With none, the location reuses the last emitted
            // gait, or UNKNOWN if nothing has been emitted yet.
            val strideGait = strides.findLast {
                location.time >= it.timestamp
            }?.gait ?: result.lastOrNull()?.getInt("gait") ?: Gait.UNKNOWN.ordinal
            result.add(toLocationMap(location, strideGait))
            previousLocation = location
        }
        return result

    }

    fun buildInstallationBundle(): Bundle {
        val bundle = Bundle()
        val prefs = AppPrefs
        // The installation id is generated once and saved, so later calls give the same id.
        val installId =
            prefs.installationId ?: UserData.generateId()

        if (installId != prefs.installationId) prefs.installationId = installId
        // A missing first-open date is set from the account's creation date, or from now if there
        // is none, and is then kept.
        val firstOpenDate = prefs.dateFirstOpen ?: run {
            val data = DataCache.getInstance().userData
            val dbCreationDate = data?.createdAt?.toDate()
            dbCreationDate ?: Date()
        }
        if (firstOpenDate != prefs.dateFirstOpen) prefs.dateFirstOpen = firstOpenDate
        val diff = Date().time - firstOpenDate.time
        // Whole days, truncated: a first open 36 hours ago gives 1.
        val days = TimeUnit.MILLISECONDS.toDays(diff)
        // Epoch milliseconds multiplied by 1e6, as expected by the receiver of the bundle.
        val firstOpenTimestamp = firstOpenDate.time.toDouble() * 1e6
        bundle.putString("installation_id", installId)
        bundle.putDouble("first_open_date", firstOpenTimestamp)
        bundle.putLong("days_since_first_open", days)
        return bundle
    }

    @get:JvmName("firestoreValue")
    val firestore: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    fun getFirestore(): FirebaseFirestore = firestore

    fun getUserDisplayName(): String = userDisplayName

    fun formatTime(hour: Int, minutes: Int): String {
        // Pads single digits with a zero: formatTime(7, 5) gives "07:05".
        val tmpHour = if (hour < 10) "0$hour" else hour.toString()
        val tmpMins = if (minutes < 10) "0$minutes" else minutes.toString()
        return "$tmpHour:$tmpMins"
    }

    @get:JvmName("currentUserIdValue")
    val currentUserId: String?
        get() {
            // Null when no one is signed in.
            return FirebaseAuth.getInstance().currentUser?.uid
        }

    fun getCurrentUserId(): String? = currentUserId

    val userPicture: String?
        get() {
            val data = DataCache.getInstance().userData
            // No cached user gives "", while a cached user without a picture gives null.
            if (data == null) return ""
            return data.picture
        }

    fun hasInternet(context: Context?): Boolean {
        context ?: return false
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no readable capabilities means offline.
        val network: Network = connectivityManager.activeNetwork ?: return false
        val activeNetwork: NetworkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Checks only that the network claims internet access; it doesn't test that internet
        // access actually works.
        return activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }


}
