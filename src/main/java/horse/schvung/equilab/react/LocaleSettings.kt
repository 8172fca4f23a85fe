/*
 * Answers React calls for the current language and for a map of locale, unit and time-format
 * settings, resolving each promise at once with values read from AppUtils, the unit enums and the
 * system. It also shows and hides one loading dialog through the shared pendingPicker field, so
 * dismissPicker only has an effect after a showPicker call has stored a dialog.
 */
package horse.schvung.equilab.react

import android.content.res.Resources
import android.text.format.DateFormat
import androidx.core.os.ConfigurationCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.SpeedUnit
import horse.schvung.equilab.models.enums.TemperatureUnit
import horse.schvung.equilab.models.enums.WeightUnit
import horse.schvung.equilab.network.ActiveHorseHandler
import app.lannetro.AppUtils
import app.lannetro.LoadingDialog
import horse.schvung.equilab.ReactCommunicator

internal class LocaleSettings(
    private val reactContext: ReactApplicationContext
) {

    fun getCurrentLanguage(promise: Promise) {
        promise.resolve(Arguments.createMap().apply {
            putString("currentLanguage", AppUtils.getLanguageCode().lowercase())
        })
    }

    fun getLocaleSettings(promise: Promise) {
        val map = Arguments.createMap().apply {
            // The locale comes from the device's system configuration and takes the first entry.
            // Language and region come from AppUtils instead, so the two can differ.
            putString(
                "locale",
                ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0].toString()
            )
            putString("language", AppUtils.getLanguageCode().lowercase())
            putString("region", AppUtils.currentLocale.country)
            putString("distanceUnit", DistanceLongUnit.chosen().reactId())
            putString("weightUnit", WeightUnit.chosen().reactId())
            putString("speedUnit", SpeedUnit.chosen().reactId())
            putString("temperatureUnit", TemperatureUnit.chosen().reactId())
            putString(
                "timeFormat",
                getTimeFormat()
            )
            putBoolean("isNordic", AppUtils.isNordicLocale())
            putMap("activeHorse", ReactCommunicator.horseToMap(null))
            val activeHorse = ActiveHorseHandler.activeHorse
            // This is null when no horse is active.
            putString("activeHorseId", activeHorse?.id)
        }
        promise.resolve(map)
    }

    private var pendingPicker: LoadingDialog? = null

    /**
     * This follows the device's 24-hour clock setting for this context and returns "24" or "12".
     */
    private fun getTimeFormat(): String = if (DateFormat.is24HourFormat(reactContext)) "24" else "12"

    fun dismissPicker() {
        // This does nothing if no dialog was ever stored. The reference is not cleared, so later
        // calls reach the same dialog.
        pendingPicker?.hideLoading()
    }

    /**
     * With no current activity the method returns before assigning, and the previous reference
     * stays in place. Otherwise each call replaces the stored dialog.
     */
    fun showPicker() {
        pendingPicker =
            LoadingDialog(reactContext.currentActivity ?: return).also { loadingDialog ->
                loadingDialog.showLoading()
            }
    }
}
