/*
 * Shows a full-screen reminder screen on a white React root with no initial props, using a theme
 * without a status bar, and records a screen-tracking event on each resume.
 */
package horse.schvung.equilab.reactActivities

import android.graphics.Color
import android.os.Bundle
import app.notify.PermissionActivity
import app.ui.binding.ReactBaseBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class TrialReminderNotificationActivity : PermissionActivity() {

    private lateinit var binding : ReactBaseBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set after super.onCreate but before the layout is inflated and set.
        setTheme(R.style.NoStatusBar)
        binding = ReactBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.reactNativeBaseView.addView(reactRootView)
        reactRootView?.setBackgroundColor(Color.WHITE)
        reactRootView?.startReactApplication(reactManager, "TrialReminderNotification")
    }

    override fun onResume() {
        super.onResume()
        SegmentAnalyticsScreen.TrialReminderNotification.trackScreen()
    }

    companion object
}
