/*
 * Records analytics when a training session is interrupted. logInterruptedTraining sorts the
 * interruption into a low battery, long or real case, and breaks down only real cases by
 * manufacturer. It then reports the current battery status from BackgroundRestrictionHelper
 * together with the training id taken from the bundle.
 */
package horse.schvung.equilab

import android.os.Build
import android.os.Bundle
import app.lannetro.CrashReporter
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent

class InterruptionAnalytics {

   fun logInterruptedTraining(phoneModel: PhoneModel, isLowBatteryLevel: Boolean, trainingDurationInSec: Double?, bundle: Bundle) {
        // Converts seconds to hours. A null duration counts as zero, so it lands in the real case
        // unless the battery is low. Example: 9000 s is 2.5 h, which is logged as 2h - 4h.
        val duration = (trainingDurationInSec ?: 0.0) / 60 / 60

        AnalyticsEvent.InterruptedTraining.log(bundle)
        AnalyticsEvent.InterruptedTrainingTotal.log(bundle)
        // Low battery is checked first, so it wins over any duration.
        if (isLowBatteryLevel) {
            CrashReporter.log("Interrupted training Low Battery level")
            AnalyticsEvent.InterruptedTrainingLowBatteryLevel.log(bundle)
        } else if (duration > 4) {
            CrashReporter.log("Interrupted training > 4h")
            AnalyticsEvent.InterruptedTrainingLong.log(bundle)
        } else if (duration > 2) {
            CrashReporter.log("Interrupted training 2h - 4h")
            AnalyticsEvent.InterruptedTrainingLong.log(bundle)
        } else {
            CrashReporter.log("Interrupted training real")
            AnalyticsEvent.InterruptedTrainingReal.log(bundle)
            logInterruptedTrainingByManufacturer(phoneModel)
        }

        val battery = BackgroundRestrictionHelper.getBatteryStatus()
        // trainingId is null in the event data when the bundle lacks that key.
        val data = mutableMapOf<String, Any?>("type" to "Interrupted", "trainingId" to bundle.getString("trainingId"))
        data.putAll(battery)
        SegmentAnalyticsEvent.TrackingIssueDialogShown.trackEvent(data)
    }

    fun logInterruptedTrainingByManufacturer(phoneModel: PhoneModel) {
        val bundle = Bundle().apply {
            putString("Manufacturer", Build.MANUFACTURER)
        }
        when (phoneModel) {
            PhoneModel.HUAWEI -> {
                CrashReporter.log("Interrupted training Huawei")
                AnalyticsEvent.InterruptedTrainingHuawei.log(bundle)
            }
            PhoneModel.ONEPLUS -> {
                CrashReporter.log("Interrupted training OnePlus")
                AnalyticsEvent.InterruptedTrainingOnePlus.log(bundle)
            }
            else -> {
                CrashReporter.recordNonFatal(Throwable("Interrupted training non Huawei/Oneplus user"))
                AnalyticsEvent.InterruptedTrainingOther.log(bundle)
            }
        }
    }

}
