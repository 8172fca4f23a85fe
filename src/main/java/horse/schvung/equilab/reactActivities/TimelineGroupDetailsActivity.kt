/*
 * Shows the React Native "TimelineGroupDetails" screen in the shared toolbar layout, passing the
 * intent's "params" bundle as props. The close icon and onDone both finish the activity, and each
 * resume records the screen for tracking.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import base.ReactToolbarActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

class TimelineGroupDetailsActivity : ReactToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_react_base_with_toolbar)
        val toolbar = findViewById<Toolbar>(R.id.react_base_toolbar)
        toolbar.title = getString(R.string.general_segments)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_close_dark)
        toolbar.setNavigationOnClickListener { view -> onNavigationClick(view) }
        // A missing bundle starts React with no props.
        val props = intent.getBundleExtra("params")
        findViewById<FrameLayout>(R.id.react_native_base_view).addView(reactRootView)
        reactRootView?.setBackgroundResource(R.color.background_react_grey)
        reactRootView?.startReactApplication(instanceManager, "TimelineGroupDetails", props)
    }

    /**
     * The base class handles done first, and then this activity closes.
     */
    override fun onDone() {
        super.onDone()
        finish()
    }

    fun onNavigationClick(view: View) {
        finish()
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "TimelineGroupDetails")
        super.onResume()
    }

}
