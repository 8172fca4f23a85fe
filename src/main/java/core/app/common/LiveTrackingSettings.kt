package core.app.common

import app.lannetro.AppPrefs

/**
 * The live-tracking switch set from React. It is the safety-tracking setting that the live
 * tracking screens read back.
 */
object LiveTrackingSettings {
    fun setEnabled(enabled: Boolean) {
        AppPrefs.safetyTrackingEnabled = enabled
    }
}
