/*
 * Shows the React Native "Intro" screen. onCreate inflates the base layout, adds the inherited
 * root view and starts the app with the user's id and the ask-user-source flag. onResume records
 * screen tracking and the onboarding analytics screen.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import com.google.firebase.auth.FirebaseAuth

import app.ui.binding.ReactBaseBinding as ActivityReactBaseBinding
import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class IntroActivity : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityReactBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        reactRootView?.setBackgroundResource(R.color.background_react_grey)

        binding.reactNativeBaseView.addView(reactRootView)

        val initialProperties = Bundle()
        val auth = FirebaseAuth.getInstance()
        val mUser = auth.currentUser
        // Null when no user is signed in.
        initialProperties.putString("userId", mUser?.uid)
        // The flag is read once at start, so a later change is seen only when the app is started
        // again.
        initialProperties.putBoolean("isAskUserSource", FeatureFlag.ASK_USER_SOURCE.enabled())
        reactRootView?.startReactApplication(
            reactInstanceManager,
            "Intro",
            initialProperties
        )
    }

    override fun onResume() {
        // Tracking is recorded before the superclass resume runs.
        ScreenTrackingType.setReactScreen(this, "Intro")
        SegmentAnalyticsScreen.Onboarding.trackScreen()
        super.onResume()
    }
}
