/*
 * Holds a device's push token, platform, model and last-use time, each defaulted at construction.
 */
package horse.schvung.equilab.models

import app.lannetro.AppPrefs
import time.Clock

data class Devices(
    val fcmToken: String? = AppPrefs.instance.fcmToken,
    val platform: String = "android",
    val model: String = android.os.Build.MODEL,
    val lastUsedAt: String = Clock.now()
)
