/*
 * Describes a settings change as three strings (setting name, subsetting name, value) and sends
 * them as one analytics event. Each of the four groups fixes its own setting name. Each group also
 * maps its concrete subclass to a subsetting label and turns the constructor argument into the
 * value string. A caller builds one leaf object and calls trackSettingEdited on it; no state is
 * shared between objects, and no other call order is required.
 */
package horse.schvung.equilab.network.segmentAnalytics

import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.SpeedUnit
import horse.schvung.equilab.models.enums.TemperatureUnit
import horse.schvung.equilab.models.enums.WeightUnit

sealed class SegmentAnalyticsSetting {
    abstract fun getSettingName(): String
    abstract fun getSettingValue(): String
    abstract fun getSubsettingName(): String

    /**
     * The three getters are read again on every call, and their results are passed as the values
     * of the keys setting_name, subsetting_name and setting_value to SettingEdited.trackEvent.
     */
    fun trackSettingEdited() {
        SegmentAnalyticsEvent.SettingEdited.trackEvent(
            mapOf(
                "setting_name" to getSettingName(),
                "subsetting_name" to getSubsettingName(),
                "setting_value" to getSettingValue()
            )
        )
    }

    sealed class Units(private val value: String) : SegmentAnalyticsSetting() {
        private val settingName = "Units"

        override fun getSettingName(): String = settingName
        override fun getSettingValue(): String = value

        /**
         * Because Units is sealed, this when must cover every subclass; adding a new Units
         * subclass without a branch here fails to compile, and the same holds for the matching
         * when in each other group.
         */
        override fun getSubsettingName(): String = when (this) {
            is Distance -> {
                "Distance"
            }
            is Speed -> {
                "Speed"
            }
            is Weight -> {
                "Weight"
            }
            is Temperature -> {
                "Temperature"
            }
        }

        /**
         * The enum is turned into its label once, when the object is built; for example
         * Distance(DistanceLongUnit.IMPERIAL) reports setting "Units", subsetting "Distance" and
         * value "Imperial".
         */
        class Distance(unitType: DistanceLongUnit) : Units(
            when (unitType) {
                DistanceLongUnit.METRIC -> "Metric"
                DistanceLongUnit.IMPERIAL -> "Imperial"
            }
        )

        /**
         * This when is used as an expression over an enum, so a new SpeedUnit constant will not
         * compile until it gets a label here.
         */
        class Speed(unitType: SpeedUnit) : Units(
            when (unitType) {
                SpeedUnit.KMH -> "km/h"
                SpeedUnit.MPM -> "m/min"
                SpeedUnit.HKM -> "h/km"
                SpeedUnit.MKM -> "min/km"
                SpeedUnit.MPH -> "mi/h"
            }
        )

        class Temperature(unitType: TemperatureUnit) : Units(
            when (unitType) {
                TemperatureUnit.Celsius -> "Celsius"
                TemperatureUnit.Fahrenheit -> "Fahrenheit"
            }
        )

        class Weight(unitType: WeightUnit) : Units(
            when (unitType) {
                WeightUnit.KG -> "Kilograms"
                WeightUnit.POUND -> "Pounds"
            }
        )
    }

    sealed class Accounts (private val value: String): SegmentAnalyticsSetting() {

        private val settingName = "Accounts"

        /**
         * The id of the chosen constant becomes the setting value, so
         * AppleAccount(Change.Unlinked) reports "Accounts" / "Apple Account" / "Unlinked".
         */
        enum class Change(var id: String) {
            Linked("Linked"),
            Unlinked("Unlinked")
        }

        override fun getSettingName(): String = settingName
        override fun getSettingValue(): String = value

        override fun getSubsettingName(): String = when (this) {
            is ChangeEmail -> "Change Email"
            is AppleAccount -> "Apple Account"
            is FacebookAccount -> "Facebook Account"
            is EmailAccount -> "Email Account"
        }

        class FacebookAccount (change: Change): Accounts(change.id)
        class AppleAccount(change: Change) : Accounts(change.id)
        class EmailAccount(change: Change) : Accounts(change.id)
        /**
         * Unlike the other account subclasses, this one sends the new email string itself as
         * setting_value.
         */
        class ChangeEmail(newEmail: String) : Accounts(newEmail)
    }

    sealed class Notifications (private val enabled: Boolean): SegmentAnalyticsSetting() {

        private val settingName = "Notifications"

        override fun getSettingName() = settingName
        /**
         * The flag is reported as the string "Enabled" or "Disabled", never as a raw boolean.
         */
        override fun getSettingValue() = if (enabled) "Enabled" else "Disabled"

        override fun getSubsettingName() = when (this) {
            is NearStable -> "Near Stable"
            is TrainingSummary -> "Weekly Training Summaries"
            is CoriderTraining -> "Corider Trainings"
            is FriendRequest -> "Friend Requests"
            is LiveTracking -> "Live Tracking"
        }

        class NearStable(enabled: Boolean) : Notifications(enabled)
        class TrainingSummary(enabled: Boolean) : Notifications(enabled)
        class CoriderTraining(enabled: Boolean) : Notifications(enabled)
        /**
         * With no constructor flag, FriendRequest always reports "Disabled".
         */
        class FriendRequest : Notifications(false)
        class LiveTracking(enabled: Boolean) : Notifications(enabled)
    }

    sealed class ExperimentalFeatures(private val enabled: Boolean) : SegmentAnalyticsSetting() {
        private val settingName = "Experimental Features"

        override fun getSettingName() = settingName
        override fun getSettingValue() = if (enabled) "Enabled" else "Disabled"

        override fun getSubsettingName() = when (this) {
            is ResearchGroup -> "Research Group"
            is AfterTraining -> "After Training Redesign"
            is AlternativeLocation -> "Alternative Location"
            is AlternativeGaitDetection -> "New Gait Detection"
            is NoMovementAlarm -> "No Movement Alarm"
            is Trails -> "Trails"
        }

        class ResearchGroup(enabled: Boolean) : ExperimentalFeatures(enabled)
        class AfterTraining(enabled: Boolean) : ExperimentalFeatures(enabled)
        /**
         * AlternativeLocation, AlternativeGaitDetection and NoMovementAlarm all pass false, so
         * each of them always reports "Disabled".
         */
        class AlternativeLocation(): ExperimentalFeatures(false)
        class AlternativeGaitDetection: ExperimentalFeatures(false)
        class NoMovementAlarm: ExperimentalFeatures(false)
        class Trails(enabled: Boolean) : ExperimentalFeatures(enabled)
    }
}
