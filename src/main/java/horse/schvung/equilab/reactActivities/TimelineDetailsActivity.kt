/*
 * Shows the React Native "TimelineDetails" screen under a native toolbar whose close icon finishes
 * the activity. The "params" bundle from the intent is passed unchanged as React props, and its
 * userId decides whether a change-gait menu is added. The menu appears only for the current user's
 * own data while PREMIUM_GAIT_SEGMENTS is off, and choosing it sends onTimelineDetailsOptionClick
 * to React.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.lannetro.AppUtils
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.ScreenTrackingType

class TimelineDetailsActivity : ReactBaseActivity() {

    /**
     * Read from the launch params in onCreate; onCreateOptionsMenu compares it with the current
     * user.
     */
    private var userId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timeline_details)

        val toolbar = findViewById<Toolbar>(R.id.timeline_details_toolbar)
        toolbar.title = getString(R.string.general_segment)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_close_dark)
        // The toolbar is configured before it becomes the action bar.
        setSupportActionBar(findViewById(R.id.timeline_details_toolbar))
        toolbar.setNavigationOnClickListener { view -> onNavigationClick(view) }

        val reactRoot: FrameLayout = findViewById(R.id.react_native_timeline_details)
        reactRoot.addView(reactRootView)

        // A missing params bundle leaves userId null and starts React with no props.
        val props = intent.getBundleExtra("params")
        userId = props?.getString("userId")

        reactRootView?.setBackgroundResource(R.color.background_react_grey)
        reactRootView?.startReactApplication(instanceManager, "TimelineDetails", props)
    }

    fun onNavigationClick(view: View) {
        finish()
    }

    /**
     * Returns false whether or not the change-gait item was chosen.
     */
    fun onChangeGaitClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_change_gait -> {
                getCommunicatorModule()?.sendEvent(
                    reactNativeHost.reactInstanceManager?.currentReactContext,
                    "onTimelineDetailsOptionClick",
                    null
                )
            }
        }
        return false
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is inflated straight into the toolbar rather than into the menu argument. If
        // userId and the current user id are both null, the equality check still passes.
        if (userId == AppUtils.getCurrentUserId() && !FeatureFlag.PREMIUM_GAIT_SEGMENTS.enabled()) {
            val toolbar = findViewById<Toolbar>(R.id.timeline_details_toolbar)
            toolbar.inflateMenu(R.menu.menu_timeline_details)
            toolbar.setOnMenuItemClickListener { i -> onChangeGaitClick(i) }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "TimelineDetails")
        super.onResume()
    }

    companion object

}
