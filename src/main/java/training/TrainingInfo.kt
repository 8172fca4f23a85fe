/*
 * Holds a serializable snapshot of device and app state for a training; the platform, the device
 * model and OS release from Build, and updatedAt all get defaults when the object is constructed
 * without them.
 */
package training

import android.os.Build
import com.google.firebase.Timestamp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed SerialName keeps the serialized type name apart from the Kotlin package; updatedAt is
 * set once at construction and is not refreshed when the other fields are changed later.
 */
@Serializable
@SerialName("horse.schvung.shared_library.models.TrainingInfo")
data class TrainingInfo(
    var platform: String = "android",
    var appVersion: String? = null,
    var appBuild: Int? = null,
    var storageRemaining: Int? = null,
    var batteryRemaining: Int? = null,
    var stoppedNormally: Boolean? = null,
    var isLowPowerModeEnabled: Boolean? = null,
    var model: String = Build.MODEL,
    var systemVersion: String = Build.VERSION.RELEASE,

    @Serializable(Training.TimestampSerializer::class)
    var updatedAt: Timestamp = Timestamp.now(),

    var experimentalGaitDetectionFileName: String? = null,
    var experimentalGaitFieldFixed: Boolean? = false,

    var lanneTroSettings: LanneTroSettings? = null,
)
