/*
 * Hosts the React Native "JoinChallenges" module in one of two layouts, chosen by the
 * intent_with_toolbar extra. With a toolbar, the screen gets a title and a back arrow that
 * finishes the activity; without one, the user is treated as new. The intent_has_joined flag and a
 * shouldPopScreen flag are passed as initial props, and onResume reports the screen together with
 * the new-user flag.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

import app.ui.binding.ReactBaseBinding
import app.ui.binding.ReactBaseWithToolbarBinding

class JoinChallengesActivity : ReactBaseActivity() {

    /**
     * Set only in the branch of onCreate without a toolbar, and read by onResume, which runs after
     * onCreate.
     */
    private var isNewUser: Boolean = false

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val hasJoined = intent.getBooleanExtra("intent_has_joined", false)
        val withToolbar = intent.getBooleanExtra("intent_with_toolbar", false)

        if (withToolbar) {
            val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)

            binding.reactNativeBaseView.addView(reactRootView)

            val reactBaseToolbar = binding.reactBaseToolbar
            reactBaseToolbar.title = getString(R.string.new_year_challenge_new_year_challenge)

            reactBaseToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.back_arrow_grey)

            reactBaseToolbar.setNavigationOnClickListener { onNavigationClick(it) }

            setContentView(binding.root)
        } else {
            isNewUser = true

            val binding = ReactBaseBinding.inflate(layoutInflater)

            binding.reactNativeBaseView.addView(reactRootView)

            setContentView(binding.root)
        }

        reactRootView?.setBackgroundResource(R.color.background_react_grey)

        val reactNativeExtras = Bundle()
        reactNativeExtras.putBoolean("hasJoined", hasJoined)
        // shouldPopScreen is true exactly when the toolbar layout was not used. For example,
        // withToolbar=false gives isNewUser=true and shouldPopScreen=true.
        reactNativeExtras.putBoolean("shouldPopScreen", !withToolbar)

        reactRootView?.startReactApplication(reactInstanceManager, "JoinChallenges", reactNativeExtras)
    }

    fun onNavigationClick(view: View) {
        finish()
    }

    override fun onResume() {
        super.onResume()

        SegmentAnalyticsScreen.JoinChallenge.trackScreen(
            mapOf(
                "challenge_name" to "New Year 2023",
                "is_new_user" to this.isNewUser,
            )
        )
    }
}
