/*
 * Presents the React Native "GoalSettings" screen for one challenge, whose id must arrive in the
 * extras that createIntent writes. The JS app receives that challenge id and the current user id
 * as props. The toolbar is set up only after the React app has started, and its back arrow
 * finishes the activity. When the activity is destroyed, the shared ChallengeStore refreshes its
 * listeners.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.lannetro.AppUtils
import app.lannetro.ChallengeStore
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import app.ui.binding.ReactBaseWithToolbarBinding

class GoalSettingsActivity : ReactBaseActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(createReactRootView())

        // Both !! assertions throw if the activity was started without extras; getString still
        // returns null when only this key is missing.
        val challengeId = intent!!.extras!!.getString(CHALLENGE_ID)

        val bundle = Bundle()
        bundle.putString("userId", AppUtils.currentUserId)
        bundle.putString("challengeId", challengeId)

        createReactRootView()?.setBackgroundResource(R.color.background_react_grey)
        createReactRootView()?.startReactApplication(
            reactInstanceManager(),
            "GoalSettings",
            bundle
        )

        val toolbar = binding.reactBaseToolbar
        toolbar.apply {
            navigationIcon = ContextCompat.getDrawable(this@GoalSettingsActivity, R.drawable.ic_arrow_back)
            title = getString(R.string.join_challenge_button)
            setNavigationOnClickListener { onNavigationClick(it) }
        }
    }

    override fun onDestroy() {
        // This runs after the base teardown, so the refresh happens as this screen goes away.
        super.onDestroy()
        ChallengeStore.getInstance().refreshListeners()
    }

    override fun onResume() {
        SegmentAnalyticsScreen.GoalSettings.trackScreen()
        super.onResume()
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    companion object {
        fun createIntent(context: Context, challengeId: String): Intent {
            val intent = Intent(context, GoalSettingsActivity::class.java)
            intent.putExtra(CHALLENGE_ID, challengeId)
            return intent
        }

        private const val CHALLENGE_ID = "challengeId"
    }
}
