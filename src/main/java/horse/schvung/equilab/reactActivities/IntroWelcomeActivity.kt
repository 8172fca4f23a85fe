/*
 * Shows the React Native "IntroWelcome" module on a white background with no initial props, and
 * records a screen view on every resume. The back press is replaced: instead of the default
 * behaviour, it opens SimpleIntroActivity and finishes.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import base.ReactBaseActivity

import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

import app.ui.binding.ReactBaseBinding

class IntroWelcomeActivity : ReactBaseActivity() {

    companion object {
        fun newIntent(context: Context) = Intent(context, IntroWelcomeActivity::class.java)
    }

    private lateinit var binding: ReactBaseBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ReactBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.reactNativeBaseView.addView(reactRootView)

        reactRootView?.setBackgroundColor(Color.WHITE)
        reactRootView?.startReactApplication(reactInstanceManager, "IntroWelcome", null)
    }

    override fun onResume() {
        super.onResume()
        SegmentAnalyticsScreen.IntroWelcome.trackScreen()
    }

    override fun onBackPressed() {
        // super.onBackPressed is never called. If the React instance has no current context or
        // activity, the chain yields null and the press is ignored.
        reactNativeHost.reactInstanceManager?.currentReactContext?.currentActivity?.apply {
            startActivity(SimpleIntroActivity.createIntent(this))
            finish()
        }
    }
}
