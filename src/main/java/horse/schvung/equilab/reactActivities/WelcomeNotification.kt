/*
 * Shows a welcome screen by starting the React app with no initial props under a toolbar whose
 * back icon finishes the activity, and tracks the screen on each resume.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import androidx.core.content.ContextCompat
import app.ui.binding.ReactBaseWithToolbarBinding
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class WelcomeNotification : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)

        // The toolbar is set up on the inflated binding before the binding becomes the content
        // view; this works because the binding already holds the views.
        val toolbar = binding.reactBaseToolbar
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.title = getString(R.string.general_welcome)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_chevron_left_black_24dp)

        setContentView(binding.root)
        binding.reactNativeBaseView.addView(reactRootView)
        reactRootView?.startReactApplication(reactManager, "WelcomeNotification", null)
    }

    override fun onResume() {
        super.onResume()
        SegmentAnalyticsScreen.WelcomeNotification.trackScreen()
    }
}
