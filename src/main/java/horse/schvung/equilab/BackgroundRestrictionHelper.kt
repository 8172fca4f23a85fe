/*
 * Decides when to warn the user that the system may stop the app in the background, and shows the
 * matching dialogs. The companion reads power and activity-manager state through the application
 * context. The instance methods combine that state with the detected PhoneModel and with stored
 * flags in AppPrefs. Dialog buttons write those flags back: onShowMeHowPressed sets
 * phoneModelCheck and requestIgnoreBatteryOptimizations sets hasAskedToIgnoreBatteryOptimization,
 * which switch off the checks that led to them. Callers pass a moveForward callback, and only the
 * negative, skip-style buttons run it.
 */
package horse.schvung.equilab

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.lannetro.AppPrefs
import app.lannetro.CrashReporter
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.network.App

class BackgroundRestrictionHelper {

    companion object {

        /**
         * Returns two flags keyed by name: power-save mode, and whether battery optimization is
         * applied, which is the inverse of the package being on the ignore list.
         * InterruptionAnalytics merges this map into its tracked event data.
         */
        fun getBatteryStatus(): Map<String, Boolean> {
            val context = App.getInstance()
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val batteryOptimizationIgnored = powerManager.isIgnoringBatteryOptimizations(context.packageName)
            return mapOf("isPowerSaveMode" to powerManager.isPowerSaveMode, "batteryOptimizationEnabled" to !batteryOptimizationIgnored)
        }

        fun isAppBackgroundRestricted(): Boolean {
            val context = App.getInstance()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activityManager.isBackgroundRestricted
            } else {
                // Not available before API 28
                false
            }
        }

    }

    /**
     * True in two cases: the app is background restricted on a model other than HUAWEI or ONEPLUS,
     * or the model is one of those two and phoneModelCheck is still false, whatever the
     * restriction state. Example: a restricted SAMSUNG gives true, and an unrestricted HUAWEI
     * gives true until onShowMeHowPressed stores phoneModelCheck, then false.
     */
    @Suppress("BooleanMethodIsAlwaysInverted")
    fun shouldShowBackgroundRestrictedDialog(): Boolean {
        val phoneModelCheck = AppPrefs.phoneModelCheck
        val phoneModel = PhoneModel.detectPhoneModel()
        return if (isAppBackgroundRestricted() && phoneModel != PhoneModel.HUAWEI && phoneModel != PhoneModel.ONEPLUS) {
            true
        } else !phoneModelCheck && (phoneModel == PhoneModel.HUAWEI || phoneModel == PhoneModel.ONEPLUS)
    }

    /**
     * Asks only once, and only when the package is not already exempt from battery optimization.
     * The device filter is SAMSUNG on API 30 (R) or newer, or XIAOMI on any version, unless the
     * feature flag widens it to every device. For example, SAMSUNG on API 29 gives false while the
     * flag is off.
     */
    fun shouldRequestBatteryOptimization(activity: Activity): Boolean {
        val hasAsked = AppPrefs.hasAskedToIgnoreBatteryOptimization
        val phoneModel = PhoneModel.detectPhoneModel()
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val batteryOptimizationIgnored = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
        val isAndroid11PlusAndSamsungPhone =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && phoneModel == PhoneModel.SAMSUNG
        val specificDevices = isAndroid11PlusAndSamsungPhone || phoneModel == PhoneModel.XIAOMI
        val showForAllDevices = FeatureFlag.BATTERY_OPTIMIZATION_DIALOG_FOR_ALL.enabled()
        return !batteryOptimizationIgnored && !hasAsked && (showForAllDevices || specificDevices)
    }

    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        // Stored before the settings screen opens, so shouldRequestBatteryOptimization returns
        // false afterwards whatever the user chooses there.
        AppPrefs.hasAskedToIgnoreBatteryOptimization = true
        val intent = Intent()
        // This settings action needs the package URI to know which app to exempt.
        intent.data = Uri.parse("package:" + activity.packageName)
        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        activity.startActivity(intent)
    }

    fun showTrainingInterruptedDialog(phoneModel: PhoneModel, activity: Activity, isLowBattery: Boolean) {
        val builder = AlertDialog.Builder(activity)
        // Branch order matters: a low battery reason wins over the phone model, so HUAWEI or
        // ONEPLUS users with low battery get the single OK button and no guidance.
        when {
            isLowBattery -> {
                builder
                    .setTitle(activity.getString(R.string.training_interrupted_dialog_title))
                    .setMessage(activity.getString(R.string.interrupt_training_low_battery))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.dialog_ok)) { dialog, _ ->
                        dialog.cancel()
                    }
            }
            phoneModel == PhoneModel.HUAWEI || phoneModel == PhoneModel.ONEPLUS -> {
                builder
                    .setTitle(activity.getString(R.string.training_interrupted_dialog_title))
                    .setMessage(activity.getString(R.string.permissions_allow_in_background_phone_text))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.dialog_show_me_how)) { dialog, _ ->
                        activity.startActivity(BackgroundInformationActivity.createIntent(activity, phoneModel))
                        dialog.cancel()
                    }
                    .setNegativeButton(activity.getString(R.string.general_later)) { dialog, _ ->
                        dialog.cancel()
                    }
            }
            else -> {
                // Every other model gets an external web page chosen by manufacturer instead of
                // the in-app guide.
                builder
                    .setTitle(activity.getString(R.string.training_interrupted_dialog_title))
                    .setMessage(activity.getString(R.string.permissions_allow_in_background_phone_text))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.dialog_show_me_how)) { dialog, _ ->
                        openDontKillMyAppPage(activity, dialog)
                    }
                    .setNegativeButton(activity.getString(R.string.general_later)) { dialog, _ ->
                        dialog.cancel()
                    }
            }
        }

        val alert = builder.create()
        // Buttons exist only once the dialog is shown, so their colors are set in the show
        // listener. getButton gives null for a button that was never set, as in the low battery
        // branch, which has no negative button.
        alert.setOnShowListener { dialog ->
            val positiveBtn: TextView? = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            if (positiveBtn != null) {
                positiveBtn.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            }

            val negativeBtn: TextView? = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            if (negativeBtn != null) {
                negativeBtn.setTextColor(ContextCompat.getColor(activity, R.color.colorSecondaryText))
            }
        }
        alert.show()
    }

    /**
     * Same non-cancelable layout and button coloring as showTrainingInterruptedDialog. The HUAWEI
     * or ONEPLUS branch puts the model key in its title, and every other model is sent to the
     * app's system details screen. moveForward runs only from the negative button; the positive
     * buttons leave the flow to the screen they open.
     */
    fun showBackgroundRestrictedDialog(phoneModel: PhoneModel, activity: Activity, moveForward: () -> Unit) {
        val builder = AlertDialog.Builder(activity)
        when {
            phoneModel == PhoneModel.HUAWEI || phoneModel == PhoneModel.ONEPLUS -> {
                builder
                    .setTitle(activity.getString(R.string.permission_allow_in_background_phone_title, phoneModel.key))
                    .setMessage(activity.getString(R.string.permissions_allow_in_background_phone_text))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.dialog_show_me_how)) { dialog, _ ->
                        onShowMeHowPressed(activity, phoneModel, dialog)
                    }
                    .setNegativeButton(activity.getString(R.string.dialog_i_dont_care)) { dialog, _ ->
                        onDontCarePressed(moveForward, dialog)
                    }
            }
            else -> {
                CrashReporter.log("Got background restricted dialog")
                builder
                    .setTitle(activity.getString(R.string.permission_background_restricted_title))
                    .setMessage(activity.getString(R.string.permission_background_restricted_text))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.permission_huawei_action_settings)) { dialog, _ ->
                        onSettingsPressed(activity, dialog)
                    }
                    .setNegativeButton(activity.getString(R.string.general_skip)) { dialog, _ ->
                        onSkipPressed(moveForward, dialog)
                    }
            }
        }

        val alert = builder.create()
        alert.setOnShowListener { dialog ->
            val positiveBtn: TextView? = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            if (positiveBtn != null) {
                positiveBtn.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            }

            val negativeBtn: TextView? = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            if (negativeBtn != null) {
                negativeBtn.setTextColor(ContextCompat.getColor(activity, R.color.colorSecondaryText))
            }
        }
        alert.show()
    }

    private fun onShowMeHowPressed(activity: Activity, phoneModel: PhoneModel, dialog: DialogInterface) {
        activity.startActivity(
            BackgroundInformationActivity.createIntent(activity, phoneModel)
        )
        // Once set, shouldShowBackgroundRestrictedDialog returns false for HUAWEI and ONEPLUS from
        // then on, since their restriction state is not consulted.
        AppPrefs.phoneModelCheck = true
        dialog.cancel()
    }

    private fun onDontCarePressed(moveForward: () -> Unit, dialog: DialogInterface) {
        moveForward()
        dialog.cancel()
    }

    private fun onSettingsPressed(activity: Activity, dialog: DialogInterface) {
        val settingsIntent = Intent()
        settingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        settingsIntent.data = Uri.fromParts("package", activity.packageName, null)
        // Starts the details screen only if some activity resolves the intent, which avoids a
        // crash from an unhandled intent. The dialog is cancelled either way, and moveForward is
        // not run.
        if (activity.packageManager.resolveActivity(settingsIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            CrashReporter.recordNonFatal(Throwable("Pressed settings on background restricted dialog"))
            activity.startActivity(settingsIntent)
        }
        dialog.cancel()
    }

    private fun onSkipPressed(moveForward: () -> Unit, dialog: DialogInterface) {
        CrashReporter.recordNonFatal(Throwable("Pressed skip on background restricted dialog"))
        moveForward()
        dialog.cancel()
    }

    private fun openDontKillMyAppPage(activity: Activity, dialog: DialogInterface) {
        val openURL = Intent(Intent.ACTION_VIEW)
        // The address depends on the manufacturer; see PhoneModel.getDontKillMyAppUrl.
        openURL.data = Uri.parse(PhoneModel.getDontKillMyAppUrl())
        activity.startActivity(openURL)
        dialog.cancel()
    }

}
