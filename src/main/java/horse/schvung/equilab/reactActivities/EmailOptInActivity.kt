/*
 * Shows the React Native "EmailOptIn" screen with no status bar and no initial props, and records
 * an analytics screen view on every resume.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import base.ReactBaseActivity
import app.ui.binding.ReactBaseBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class EmailOptInActivity : ReactBaseActivity() {

    /**
     * Used as the React component name in onCreate through the getScreenName override.
     */
    private var screenName: String = "EmailOptIn"

    override fun getScreenName(): String {
        return screenName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before inflating, so the views inflated below use the NoStatusBar style.
        setTheme(R.style.NoStatusBar)
        val binding = ReactBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(getReactRootView())

        // Null props mean the React component starts with no initial properties.
        getReactRootView()?.startReactApplication(getInstanceManager(), getScreenName(), null)
    }

    override fun onResume() {
        super.onResume()

        SegmentAnalyticsScreen.EmailOptIn.trackScreen()
    }

    companion object {
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, EmailOptInActivity::class.java)
            return intent
        }
    }
}
