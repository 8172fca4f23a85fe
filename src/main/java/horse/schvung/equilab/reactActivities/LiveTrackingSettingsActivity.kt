/*
 * Shows the React Native "LiveTrackingSettings" module under a toolbar with an up arrow that runs
 * the default back behaviour. Initial props carry the current user id and the live-tracking and
 * no-movement notification settings, read from AppUtils and AppPrefs. On resume, the screen is
 * registered for tracking and reported to analytics. When a launched activity returns result code
 * 54323, a liveTrackingChanged event with the value true is sent to the current React context.
 */
package horse.schvung.equilab.reactActivities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

import app.lannetro.AppUtils
import app.lannetro.AppPrefs

class LiveTrackingSettingsActivity : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tracking_settings)

        findViewById<FrameLayout>(R.id.react_native_live_tracking_settings).addView(reactRootView)

        setSupportActionBar(findViewById(R.id.live_tracking_settings_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val reactNativeExtras = Bundle()
        reactNativeExtras.putBoolean("liveTrackingEnabled", intent.getBooleanExtra("liveTrackingIsEnabled", false))
        reactNativeExtras.putString("userId", AppUtils.getCurrentUserId())

        reactNativeExtras.putBoolean("liveTrackingEnabled", AppUtils.isSettingEnabled())
        // This value is read once, when the activity is created, and is not sent to React again
        // from this activity if it changes later.
        reactNativeExtras.putBoolean("noMovementNotificationEnabled",
            AppPrefs.noMovementNotificationEnabled)

        reactRootView?.setBackgroundResource(R.color.background_react_grey)

        reactRootView?.startReactApplication(reactInstanceManager, "LiveTrackingSettings", reactNativeExtras)
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(activity = this, moduleName = "LiveTrackingSettings")
        SegmentAnalyticsScreen.SafetyTracking.trackScreen()
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    // Tells React Native that live tracking changed
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only this result code sends the event. The superclass handler runs afterwards whether or
        // not the code matched, and the request code is not checked.
        if (resultCode == 54323) {
            communicatorModule?.sendEvent(reactNativeHost.reactInstanceManager?.currentReactContext, "liveTrackingChanged", true)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
