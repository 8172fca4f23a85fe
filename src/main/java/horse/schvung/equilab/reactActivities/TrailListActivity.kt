/*
 * Shows the signed-in user's trails in the "TrailList" React Native screen. onCreate sets up the
 * toolbar and mounts the React view with the current user id as its only prop. It then sends an
 * "onTrailListLoaded" event with no payload, and each resume records a screen view.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import app.lannetro.AppUtils

class TrailListActivity : ReactBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Views are found by id after setContentView, so these lookups depend on the binding's
        // layout being set first.
        findViewById<Toolbar>(R.id.react_base_toolbar)?.apply {
            title = getString(R.string.trails_my_trails)
            navigationIcon = ContextCompat.getDrawable(
                this@TrailListActivity,
                R.drawable.ic_close
            )
            setNavigationOnClickListener {
                finish()
            }
        }

        val initialProperties = Bundle()
        // No intent extras are read; the user id comes from AppUtils when the activity is created.
        initialProperties.putString("userId", AppUtils.getCurrentUserId())

        findViewById<FrameLayout>(R.id.react_native_base_view).addView(reactNativeView)
        reactNativeView?.setBackgroundResource(R.color.background_react_grey)
        reactNativeView?.startReactApplication(
            instanceManager,
            "TrailList",
            initialProperties
        )
        // The event goes through the App singleton's React host instead of this activity's
        // instanceManager and is sent right after startReactApplication, with a null payload.
        reactCommunicator?.sendEvent(
            App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext,
            "onTrailListLoaded",
            null
        )
    }
    /**
     * We trigger a Segment screen event when resuming the activity.
     */
    override fun onResume() {
        // The event is tracked before super.onResume with a fixed source value.
        SegmentAnalyticsScreen.TrailList.trackScreen(
            mapOf(
                "source" to "STUB",
            )
        )
        super.onResume()
    }

    companion object {
        /**
         * No extras are needed because the user id is resolved inside onCreate.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, TrailListActivity::class.java)
        }
    }
}
