/*
 * Hosts the React component "PremiumOnboardingPopup" full screen on a white background. The only
 * prop is the intent's fromIntro flag, which is false when the extra is missing. A screen view is
 * recorded on every resume.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import base.ReactBaseActivity
import app.ui.binding.ReactBaseBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class PremiumOnboardingPopup : ReactBaseActivity() {

    companion object {
        fun createIntent(context: Context, fromIntro: Boolean): Intent {
            return Intent(context, PremiumOnboardingPopup::class.java).apply {
                putExtra("fromIntro", fromIntro)
            }
        }
    }

    private lateinit var binding: ReactBaseBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set before the binding is inflated, so the inflated views pick it up.
        setTheme(R.style.NoStatusBar)
        binding = ReactBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val fromIntro = intent.getBooleanExtra("fromIntro", false)

        val params = Bundle().apply {
            putBoolean("fromIntro", fromIntro)
        }

        binding.reactNativeBaseView.addView(createReactRootView())
        // White is set on the root view so the component does not show the theme's background
        // through it.
        createReactRootView()?.setBackgroundColor(Color.WHITE)
        createReactRootView()?.startReactApplication(
            reactInstance, "PremiumOnboardingPopup", params
        )
    }

    override fun onResume() {
        super.onResume()
        // This runs on each resume, so returning to the popup from another screen is counted
        // again.
        SegmentAnalyticsScreen.PremiumOnboardingPopup.trackScreen()
    }
}
