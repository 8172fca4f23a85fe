/*
 * Shows one reward in a React screen named by getScreenName, under a toolbar whose back arrow
 * finishes the activity. createIntent stores rewardId and brandName. onCreate reads them, using an
 * empty string when either is missing, and passes only rewardId to React. Both values are kept for
 * the screen tracking in onResume.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import horse.schvung.equilab.R
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class PremiumRewardDetails : ReactBaseActivity() {

    /**
     * Set in onCreate before onResume reads it; reading it earlier would throw.
     */
    lateinit var rewardId: String
    override fun getScreenName() = "PremiumRewardDetails"
    lateinit var brandName: String

    private fun onBackClicked(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(createReactRootView())

        binding.reactBaseToolbar.setNavigationIcon(
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        )
        binding.reactBaseToolbar.setNavigationOnClickListener { onBackClicked(it) }
        // brandName is not sent to React; it is used only as the "brand" analytics property.
        rewardId = intent.getStringExtra("rewardId") ?: ""
        brandName = intent.getStringExtra("brandName") ?: ""

        val params = Bundle().apply {
            putString("rewardId", rewardId)
        }

        createReactRootView()?.startReactApplication(
            reactInstance, screenName, params
        )
    }

    override fun onResume() {
        super.onResume()
        // This is tracked on every resume, using the values fixed in onCreate.
        SegmentAnalyticsScreen.PremiumRewardDetails.trackScreen(
            mapOf(
                Pair("reward_id", rewardId),
                Pair("brand", brandName)
            )
        )
    }

    companion object {
        fun createIntent(context: Context, rewardId: String, brandName: String): Intent {
            return Intent(context, PremiumRewardDetails::class.java).apply {
                putExtra("rewardId", rewardId)
                putExtra("brandName", brandName)
            }
        }
    }
}
