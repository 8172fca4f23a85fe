/*
 * Shows the rewards list in a React screen named by getScreenName, under a toolbar titled from
 * resources with a back arrow that finishes. The source extra, empty when missing, is used only as
 * an analytics property in onResume. It is never passed to React.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class PremiumRewardList: ReactBaseActivity() {
    override fun getScreenName() = "PremiumRewardList"
    /**
     * Must be set in onCreate before onResume reads it.
     */
    lateinit var source: String

    private fun onBackClicked(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(createReactRootView())
        source = intent.getStringExtra("source") ?: ""

        binding.reactBaseToolbar.title = getString(R.string.rewards_title)
        binding.reactBaseToolbar.setNavigationIcon(
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        )
        binding.reactBaseToolbar.setNavigationOnClickListener { onBackClicked(it) }

        // No props are passed, so the React screen gets no source or user data from here.
        createReactRootView()?.startReactApplication(
            reactInstance, screenName, null
        )
    }

    override fun onResume() {
        super.onResume()
        SegmentAnalyticsScreen.PremiumRewardList.trackScreen(
            mapOf(Pair("source", source))
        )
    }

    companion object {
        fun createIntent(context: Context, source: String): Intent {
            return Intent(context, PremiumRewardList::class.java)
                .also { it.putExtra("source", source) }
        }
    }
}
