/*
 * Opens a React Native screen for inviting friends to a challenge, inside a toolbar layout with a
 * back arrow that closes the activity. createIntent stores the challenge id and month, along with
 * the user's display name and id. onCreate reads only the challenge id and month back from the
 * intent, using an empty string when either is missing. It takes the name and user id from
 * AppUtils again at that point and passes all four values as props to the "ChallengeInvite"
 * component. Each resume is reported as an analytics screen view.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import app.lannetro.AppUtils

class ChallengeInviteActivity : ReactBaseActivity() {
    companion object {
        fun createIntent(
            context: Context,
            challengeId: String,
            challengeMonth: String
        ): Intent {
            val result = Intent(context, ChallengeInviteActivity::class.java)
            result.putExtra("challengeId", challengeId)
            result.putExtra("challengeMonth", challengeMonth)
            result.putExtra("username", AppUtils.getUserDisplayName())
            result.putExtra("userId", AppUtils.getCurrentUserId())
            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(mReactRootView)
        val toolbar: Toolbar = binding.reactBaseToolbar
        // ContextCompat is used to load the back-arrow drawable.
        toolbar.navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { finish() }

        val challengeId = intent.getStringExtra("challengeId") ?: ""
        val challengeMonth = intent.getStringExtra("challengeMonth") ?: ""

        // username and userId are read from AppUtils at creation time, not from the intent extras
        // set in createIntent.
        val props = Bundle().apply {
            putString("challengeId", challengeId)
            putString("challengeMonth", challengeMonth)
            putString("username", AppUtils.getUserDisplayName())
            putString("userId", AppUtils.getCurrentUserId())
        }

        toolbar.title = getString(R.string.challenge_invite_friends)

        mReactRootView?.startReactApplication(mReactInstanceManager, "ChallengeInvite", props)
    }

    override fun onResume() {
        SegmentAnalyticsScreen.ChallengeInvite.trackScreen()

        super.onResume()
    }
}
