/*
 * Each experiment combines a developer override, kept in the "SettingsActivity" shared
 * preferences, with a Firebase Remote Config value, and isEnabled passes if either one matches its
 * enabled value. addToView puts one picker row per experiment into the dev settings screen, and
 * choosing an option writes the override through setDevValue. The companion holds one instance of
 * each of the four subclasses and shows or resets all of them at once. HighlightPremium replaces
 * the on/off check with three outcomes, where a valid override beats the remote value.
 */
package horse.schvung.equilab.models.enums

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.braze.ui.support.removeViewFromParent
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import app.lannetro.ItemPickerDialog
import app.lannetro.PickerItem
import app.ui.binding.DevSettingsBinding
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * viewId serves as both the row's view id and the key for finding an older row to remove, and
 * values lists the options the picker offers.
 */
sealed class Experiments(
    val title: String,
    private val remoteConfigKey: String,
    private val viewId: Int,
    private val devSharedPrefKey: String,
    val values: List<String> = listOf("baseline", "enabled"),
    private val defaultValue: String = "empty string",
    private val devEnabledValue: String = "enabled",
    private val remoteConfigEnabledValue: String = "enabled",
    val rawValue: String
) {
    // Evaluated on each call
    open fun isEnabled(): Boolean = getDevValue() == devEnabledValue || getRemoteConfig() == remoteConfigEnabledValue

    fun addToView(act: Activity, binding: DevSettingsBinding) {
        // The label carries the live remote value, for example "Default (baseline)". It is added
        // as the last picker option, and since it is never in values, choosing it stores null and
        // clears the override.
        val defaultConfig = "Default (${getRemoteConfig()})"
        // An override that is missing or empty shows the default label, so the row reflects what
        // the remote config currently decides.
        var preSelected = if (getDevValue().isNullOrEmpty()) defaultConfig else getDevValue()

        val view = act.getLayoutInflater().inflate(R.layout.standard_picker_button, null)
        // Giving the row this id lets the step before addView find and remove a row added by an
        // earlier call, so each experiment keeps a single row.
        view.id = viewId
        view.findViewById<TextView>(R.id.buttonLabel)?.text = title
        view.findViewById<TextView>(R.id.buttonStateSelectorText)?.text = preSelected
        val selectorView = view.findViewById<LinearLayout>(R.id.buttonStateSelector)
        selectorView?.setOnClickListener {
            // Each picker item uses the option string as both its id and its text, so the chosen
            // id can be compared straight against values.
            ItemPickerDialog(act, values.toMutableList().apply { add(defaultConfig) }.map { PickerItem(id = it, text = it) }.toMutableList()).showPicker(
                selectedValue = preSelected,
                placeholderIcon = null,
                choosenItem = { selected ->
                    preSelected = selected.id
                    view.findViewById<TextView>(R.id.buttonStateSelectorText)?.text = selected.id
                    setDevValue(values.firstOrNull { it == selected.id })
                }
            )
        }

        binding.experimentsView.findViewById<View>(viewId).removeViewFromParent()
        binding.experimentsView.addView(view)
    }

    class LocationReminder : Experiments(
        title = "Location Tracking Reminder",
        remoteConfigKey = "location_tracking_reminder",
        viewId = 20220712,
        devSharedPrefKey = "devForceLocationTrackingReminder",
        rawValue = "locationTrackingReminder"
    )

    /**
     * Possible Values:
     * baseline or empty: highlight premium option is turned off
     * monthly: highlight monthly premium
     * annually: highlight annual premium
     */
    class HighlightPremium : Experiments(
        title = "Highlight Premium in start screen",
        remoteConfigKey = "highlight_premium",
        viewId = 20220716,
        devSharedPrefKey = "devForceHighlightPremium",
        values = listOf("baseline", "monthly", "annually"),
        rawValue = "highlightPremium"
    ) {
        enum class PremiumVersion(val id: String) {
            NotEnabled("baseline"),
            Monthly("monthly"),
            Annually("annually");
            companion object {
                fun getVersion(id: String): PremiumVersion {
                    // Unknown ids fall back to NotEnabled instead of failing.
                    return values().firstOrNull { it.id == id } ?: NotEnabled
                }
            }
        }

        /**
         * Uses the same preferences file as the overrides and returns 0 when nothing was stored;
         * the setter below writes asynchronously with apply.
         */
        fun getLastStartPosition() = App.getInstance()
            .getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
            .getInt("lastStartPosition", 0)

        fun setLastStartPosition(value: Int) = App.getInstance()
            .getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
            .edit().putInt("lastStartPosition", value).apply()
        /**
         * A stored override counts only when it is one of the listed values, for example dev
         * "monthly" with remote "annually" gives Monthly. An empty override falls through to the
         * remote value, and a remote value that is not listed gives NotEnabled.
         */
        fun getPremiumVersion(): PremiumVersion {
            val devValue = values.firstOrNull { it == getDevValue() }
            val remoteValue = values.firstOrNull { it == getRemoteConfig() }
            return when {
                devValue != null -> PremiumVersion.getVersion(devValue)
                remoteValue != null -> PremiumVersion.getVersion(remoteValue)
                else -> PremiumVersion.NotEnabled
            }
        }
    }

    class TrialReminder : Experiments(
        title = "Trial Reminder",
        remoteConfigKey = "trial_reminder",
        viewId = 20230510,
        devSharedPrefKey = "devForceTrialReminder",
        rawValue = "trialReminder"
    )

    class SingleIntroPage : Experiments(
        title = "Single Intro Page",
        remoteConfigKey = "single_intro_page",
        viewId = 20230511,
        devSharedPrefKey = "devForceSingleIntroPage",
        rawValue = "singleIntroPage"
    )

    /**
     * The stored value is lowercased, so an override saved as "Enabled" still matches "enabled"; a
     * missing key yields an empty string that matches no option.
     */
    fun getDevValue(): String? = App.getInstance()
        .getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
        .getString(devSharedPrefKey, "")?.lowercase()

    /**
     * An empty remote string is replaced by defaultValue, so callers never compare against an
     * empty result.
     */
    fun getRemoteConfig(): String {
        val value: String = FirebaseRemoteConfig.getInstance().getString(remoteConfigKey)

        return value.ifEmpty { defaultValue }
    }

    /**
     * In SharedPreferences, putting null removes the key, which returns the experiment to remote
     * config control.
     */
    fun setDevValue(value: String?) = App.getInstance()
        .getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
        .edit().putString(devSharedPrefKey, value).apply()

    companion object {
        // The list order sets the order in which rows are appended to the dev view.
        private val experiments: List<Experiments> =
            listOf(LocationReminder(), HighlightPremium(), TrialReminder(), SingleIntroPage())

        fun addAllExperimentsToView(act: Activity, binding: DevSettingsBinding) {
            // Calling this again replaces each row instead of adding duplicates, because addToView
            // first removes a row with the same id.
            experiments.forEach { it.addToView(act, binding) }
        }

        // Clears every override.
        fun resetAllExperiments() {
            experiments.forEach { it.setDevValue(null) }
        }
    }
}
