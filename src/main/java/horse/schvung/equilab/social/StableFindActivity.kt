/*
 * Hosts the React Native "FindStable" screen inside a frame of this activity's layout. The current
 * user id is passed in as a prop, and the back button closes the screen. The screen also closes
 * when an activity result arrives with request code 20402 and result code 20400 or 20401. Each
 * resume records the screen for analytics.
 */
package horse.schvung.equilab.social

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import base.ReactBaseActivity
import app.lannetro.AppUtils
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class StableFindActivity : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_stable)

        // The base class supplies the root view, which is added to the frame and then started with
        // the component name and props.
        findViewById<FrameLayout>(R.id.react_native_find_stable).addView(reactRootView)
        val reactNativeProps = Bundle()
        reactNativeProps.putString("userId", AppUtils.getCurrentUserId())

        reactRootView?.setBackgroundResource(R.color.background_react_grey)
        reactRootView?.startReactApplication(
            mReactInstanceManager,
            "FindStable",
            reactNativeProps
        )

        findViewById<ImageView>(R.id.backButtonMyStable).setOnClickListener { finish() }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request or result code is ignored, and the screen stays open.
        if (requestCode == 20402) {
            if (resultCode == 20400 || resultCode == 20401) {
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Tracking runs on every resume, so returning to this screen counts as a new view.
        ScreenTrackingType.setReactScreen(this, "FindStable")
        SegmentAnalyticsScreen.FindStable.trackScreen()
    }
}
