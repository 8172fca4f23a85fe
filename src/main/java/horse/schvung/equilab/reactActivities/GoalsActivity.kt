/*
 * Shows the React Native "Goals" screen full-screen with no toolbar. The current user id is the
 * only initial prop, and the screen is reported to ScreenTrackingType before each resume.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.widget.FrameLayout
import app.lannetro.AppUtils
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

class GoalsActivity : ReactBaseActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_react_base)
        // The background is applied here before the root view is added to the container.
        createReactRootView()?.setBackgroundResource(R.color.background_react_grey)
        findViewById<FrameLayout>(R.id.react_native_base_view).addView(createReactRootView())
        val param = Bundle()
        param.putString("userId", AppUtils.currentUserId)
        createReactRootView()?.startReactApplication(
            reactInstanceManager(),
            "Goals",
            param
        )
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "Goals")
        super.onResume()
    }
}
