/*
 * Shows the React Native "ReferralShare" screen in a toolbar layout. It passes the current user id
 * and the "source" string that createIntent stores. The back arrow finishes the activity, and each
 * resume is tracked.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import app.lannetro.AppUtils

class ReferralsShareActivity : ReactBaseActivity() {

    /**
     * Set at the start of onCreate; reading it before then throws.
     */
    lateinit var binding: ReactBaseWithToolbarBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The React view is added to the layout here, before startReactApplication is called
        // further down.
        binding.reactNativeBaseView.addView(reactInstance())

        val toolbar = binding.reactBaseToolbar

        // Set up the navigation icon (back button)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)

        toolbar.setNavigationOnClickListener {
            finish()
        }
        val data = Bundle()
        data.putString("userId", AppUtils.getCurrentUserId())
        // Null if the activity was launched without createIntent; the React side then receives a
        // null "source".
        data.putString("source", intent.getStringExtra("source"))

        // Render the referral share React Native component
        reactInstance()?.apply {
            startReactApplication(instanceManager(), "ReferralShare", data)
        }
    }

    override fun onResume() {
        // Tracking runs after super.onResume here.
        super.onResume()
        SegmentAnalyticsScreen.ReferralInvite.trackScreen()
    }

    companion object {
        fun createIntent(context: Context, source: String) =
            Intent(context, ReferralsShareActivity::class.java).apply {
                putExtra("source", source)
            }
    }
}
