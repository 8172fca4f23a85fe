/*
 * Runs a chain of pre-training checks, then opens DuringTrainingActivity with the training data
 * stored by setTrainingData. startTrainingActivity suspends on checkUserGuidedRequirements, which
 * asks for notification and fine location permission. Control then passes through nested
 * callbacks: location settings, power save mode, missing sensors, an optional battery optimization
 * request and the background restriction check. Each step calls the next only when its condition
 * passes or the user chooses to continue. Only the innermost callback resumes the suspended call,
 * so a branch that stops for a dialog, a settings screen or a denied permission leaves it
 * suspended and no training starts from that attempt. When a user id is available, sensor and
 * power save findings are merged into the user's document.
 */
package horse.schvung.equilab

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.notify.ReactPermissionActivity
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.firebase.firestore.SetOptions
import horse.schvung.equilab.duringTraining.DuringTrainingActivity
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.UserPropertiesManager
import horse.schvung.equilab.notifications.NotificationHelper
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * permissionRequester is optional; when it is null, checkUserGuidedRequirements skips every check
 * and ensureLocationPermission resolves false.
 */
class TrainingStarter(val permissionRequester: ReactPermissionActivity?=null) {

    /**
     * Set only by setTrainingData; startTrainingActivity does nothing while this is false, so
     * setTrainingData must be called first.
     */
    private var initialized = false
    /**
     * These fields are passed unchanged to DuringTrainingActivity.createIntent, and any of them
     * may stay null.
     */
    var trainingParams : HashMap<String, Boolean>? = null
    var trainingName: String? = null
    var trainingType: String? = null
    var trainingSubtype: String? = null
    var trainingId: String? = null
    var trainingItems: ArrayList<String>? = null
    var trainingNote: String? = null
    var autoStart: Boolean? = null

    fun setTrainingData(params : HashMap<String, Boolean>?,
                        name: String?, type: String?,
                        subtype: String?, id: String?,
                        items: ArrayList<String>?,
                        note: String?,
                        autoStart: Boolean?
    ){
        trainingName = name
        trainingType = type
        trainingSubtype = subtype
        trainingId = id
        trainingParams = params
        trainingItems = items
        trainingNote = note
        this.autoStart = autoStart
        initialized = true
    }

    /**
     * Last check in the chain. When BackgroundRestrictionHelper wants its dialog, function is
     * handed to that dialog instead of being called here, so whether the chain continues depends
     * on that helper.
     */
    fun checkPrerequisites(activity: Activity, function: () -> Unit){
        val backgroundRestrictionHelper = BackgroundRestrictionHelper()
        if (backgroundRestrictionHelper.shouldShowBackgroundRestrictedDialog()){
            backgroundRestrictionHelper.showBackgroundRestrictedDialog(PhoneModel.detectPhoneModel(), activity, function)
        } else {
            function()
        }
    }

    fun checkMissingSensors(activity: Activity, function: () -> Unit){
        val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Despite its name, gyroscope holds the gravity sensor. Either it or the magnetometer is
        // enough, but linear acceleration is always required.
        val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        val compass = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val linearAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)

        val hasGyro = gyroscope != null
        val hasCompass = compass != null
        val hasLinAcc = linearAcceleration != null

        val hasAcceptedLowerQuality = AppPrefs.hasAcceptedLowerQualityOnAcc

        // The dialog shows when the gravity and magnetic sensors are both absent, or linear
        // acceleration is absent, unless the user accepted before. Example: gravity present, no
        // magnetometer and linear present gives (!(false||true) || !true) = false, so function
        // runs at once. With no linear sensor, the dialog appears.
        if ((!(hasCompass || hasGyro) || !hasLinAcc) && !hasAcceptedLowerQuality) {
            AppUtils.getCurrentUserId()?.let {
                UserPropertiesManager.getInstance().logHasOnlyAccount()
                CrashReporter.log("Compass: $hasCompass")
                CrashReporter.log("Gyro: $hasGyro")
                CrashReporter.log("Linear: $hasLinAcc")
                CrashReporter.log("Userid: " + AppUtils.getCurrentUserId())
                // Only missing sensors get an entry, each set to false, and the merge keeps the
                // document's other fields.
                val missingSensors = mutableMapOf<String, Any>()
                if (!hasGyro) missingSensors["gravity_sensor"] = false
                if (!hasCompass) missingSensors["magnetic_sensor"] = false
                if (!hasLinAcc) missingSensors["linear_sensor"] = false
                UserData.documentRef(it).set(
                    mapOf(
                        "_info" to missingSensors
                    ),
                    SetOptions.merge()
                )
            }

            val str1 = activity.getString(R.string.start_training_dialog_title_missing_sensors)
            val str2 = activity.getString(R.string.start_training_dialog_text_missing_sensors)

            // Continue stores the acceptance, so later starts skip this dialog, and then proceeds.
            // Cancel calls nothing, so the chain stops.
            showSensorsDialogOnUi(str1, str2, { clicked ->
                if (clicked) {
                    AppPrefs.hasAcceptedLowerQualityOnAcc = true
                    function()
                }
            }, activity)
        } else function()
    }

    /**
     * Resolving against the package manager decides whether a Settings button is offered. A failed
     * resolution is reported with the device maker and model, and the method then returns false.
     */
    fun canOpenBatterySettings(activity: Activity, intent: Intent): Boolean {
        val canOpenIntent: Boolean =
            intent.resolveActivity(activity.getApplicationContext().getPackageManager()) != null
        if (!canOpenIntent) {
            CrashReporter.reportException(
                Throwable("Could not resolve intent for opening battery setting"),
                mapOf(
                    "manufacturer" to Build.MANUFACTURER,
                    "device" to Build.DEVICE
                )
            )
        }
        return canOpenIntent
    }

    /**
     * Suspends until a resume below runs. Notification permission is requested first and location
     * permission after it. The nested callbacks run in order, and only the innermost one resumes.
     */
    suspend fun checkUserGuidedRequirements(activity: AppCompatActivity) = suspendCoroutine<Unit> { continuation ->
        activity.lifecycleScope.launch {
            // Without a requester no permission can be asked, so this is reported and all checks
            // are skipped. The caller then goes on to start the training.
            if (this@TrainingStarter.permissionRequester == null){
                CrashReporter.reportError(Throwable("permissionRequester was null in userGuidedTrainingRequirement"))
                continuation.resume(Unit)
                return@launch
            }
            val notificationHelper = NotificationHelper(activity)

            notificationHelper.requestPermission(activity, "Start Tracking", this@TrainingStarter.permissionRequester )

            // Already given or newly given.
            val hasLocationPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

            // If location is neither already granted nor obtained by
            // AppUtils.requestLocationPermission, the launch ends here and the continuation is not
            // resumed.
            if (hasLocationPermission || AppUtils.requestLocationPermission(activity)) {
                // ensureLocationPermission checks the grant again and asks through the requester
                // if it is still missing.
                if (ensureLocationPermission(activity)) {
                    checkLocationSettings(activity) {
                        checkPowerSaveMode(activity) {
                            checkMissingSensors(activity) {
                                // The remote config string must be exactly "true"; any other
                                // value, or no value, skips the battery optimization request.
                                val manuallyCheckBatteryOptimizations = FirebaseRemoteConfig.getInstance()

                                    .getString("request_ignore_battery_optimizations") == "true"
                                val bgRestriction = BackgroundRestrictionHelper()
                                if (
                                    manuallyCheckBatteryOptimizations
                                    && bgRestriction.shouldRequestBatteryOptimization(activity)
                                ) {
                                    // This branch neither calls checkPrerequisites nor resumes, so
                                    // the training is not started from this call.
                                    bgRestriction.requestIgnoreBatteryOptimizations(activity)
                                } else {
                                    checkPrerequisites(activity) {
                                        continuation.resume(Unit)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Just notify only.
                    val notificationContent = activity.getString(R.string.permission_location_denied_message)
                    // The continuation stays suspended here, and the user is pointed to the
                    // permission settings instead.
                    AppUtils.showPermissionSettingsDialog(activity, notificationContent)
                    return@launch
                }
            }
        }
    }

    /**
     * Does nothing until setTrainingData has run. The intent is built and the planned alarm
     * cancelled only after checkUserGuidedRequirements resumes.
     */
    fun startTrainingActivity(act: AppCompatActivity) {
        if (initialized){
            act.lifecycleScope.launch {
                checkUserGuidedRequirements(act)
                val intent = DuringTrainingActivity.createIntent(
                    act, trainingParams, trainingName, trainingType, false,
                    trainingSubtype, trainingId, trainingItems, trainingNote, autoStart
                )
                // The alarm is looked up by training name, so this step is skipped when the name
                // is null.
                trainingName?.let {
                    AppUtils.cancelPlannedTrainingAlarm(act, it)
                }
                act.startActivity(intent)
            }
        }
    }

    fun checkLocationSettings(act: Activity, moveForward: () -> Unit) {
        // Setup the LocationRequest
        val locationRequest: LocationRequest = LocationRequest.create().apply {
            // Describes a 10000 ms high-accuracy request, and the settings client checks the
            // device's location settings against it.
            interval = 10000
            fastestInterval = 10000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // Create LocationSettingsRequest object using location request
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        val client = LocationServices.getSettingsClient(act)
        val task = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            // All location settings are satisfied.
            moveForward()

        }

        // For a resolvable failure, the system dialog is shown with request code 435 and
        // moveForward is not called, so the result goes to the activity's onActivityResult instead
        // of continuing the chain. Any other failure is reported and the chain goes on.
        task.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
                exception.startResolutionForResult(act, 435)
            } else {
                // If not resolvable, just move forward.
                CrashReporter.reportException(Throwable("Not resolvable location issue, Exception: ${exception.message}"))
                moveForward()
            }
        }
    }

    /**
     * Asks for fine location with request code 15 when it is missing. In that case moveForward is
     * not called, and the answer goes to the activity's permission result callback.
     */
    fun requestLocationPermission(act: Activity, moveForward: () -> Unit) {
        if (ContextCompat.checkSelfPermission(
                act,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                act,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                15
            )
        } else {
            moveForward()
        }
    }

    /**
     * Resolves true at once when permission is already granted. Otherwise it resolves with the
     * requester's answer, or false when there is no requester.
     */
    private suspend fun ensureLocationPermission(activity: AppCompatActivity): Boolean = suspendCoroutine { continuation ->
        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            continuation.resume(true)
        } else {
            // Not granted: request the runtime permission through the permission requester, if there is one.
            activity.lifecycleScope.launch {
                val requester = this@TrainingStarter.permissionRequester
                val result = requester?.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION) ?: false
                continuation.resume(result)
            }
        }
    }

    fun checkPowerSaveMode(activity: Activity, function: () -> Unit) {
        // Get the PowerManager
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isPowerSaveMode = powerManager.isPowerSaveMode

        // Log whether power save mode is enabled
        AppUtils.getCurrentUserId()?.let {
            // The field is written as true when power save is on and as null otherwise, merged
            // into the user's document.
            UserData.documentRef(it).set(
                mapOf(
                    "_sensor_setup" to mapOf(
                        "powermode_enabled" to if (isPowerSaveMode) true else null
                    )
                ),
                SetOptions.merge()
            )
        }

        if (isPowerSaveMode) {
            // The intent names this app's package and carries the new task flag. It is attached to
            // a button only when canOpenBatterySettings can resolve it.
            val settingsIntent = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS).apply {
                putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    activity.packageName
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val canOpenSettings = canOpenBatterySettings(activity, settingsIntent)

            // Start tracking continues the chain, while Settings opens the battery saver screen
            // without continuing. The dialog is cancelable by default, and dismissing it also
            // stops the chain.
            AlertDialog.Builder(activity).apply {
                setTitle(R.string.start_training_dialog_title_powermode_enabled)
                setMessage(R.string.start_training_dialog_text_powermode_enabled)
                setPositiveButton(R.string.onboarding_start_tracking) { _, _ ->
                    function()
                }
                if (canOpenSettings) {
                    setNeutralButton(R.string.settings_settings) { _, _ ->
                        activity.startActivity(settingsIntent)
                    }
                }
                show()
            }
        } else function()
    }

    private fun showSensorsDialogOnUi(title: String, text: String, pressed: (clicked: Boolean) -> Unit, activity: Activity) {
        // A finishing activity gets no dialog, so pressed is never called and the chain stops.
        if (activity.isFinishing) return
        activity.runOnUiThread {
            AlertDialog.Builder(activity).apply {
                setTitle(title)
                setMessage(text)
                // The dialog cannot be cancelled, so the user must pick one of the two buttons to
                // leave it.
                setCancelable(false)
                setPositiveButton(activity.getString(R.string.general_continue)) { _, _ ->
                    pressed(true)
                }
                setNegativeButton(R.string.general_cancel) { dialogInterface, _ ->
                    pressed(false)
                    dialogInterface.cancel()
                }
                show()
            }
        }
    }
}
