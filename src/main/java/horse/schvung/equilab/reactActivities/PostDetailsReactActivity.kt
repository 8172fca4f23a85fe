/*
 * Shows the React Native "PostDetailed" component under a toolbar whose back arrow closes the
 * activity. It starts with no initial props, and each resume reports the screen for tracking.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

class PostDetailsReactActivity : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_react_base_with_toolbar)

        val toolbar = findViewById<Toolbar>(R.id.react_base_toolbar)
        toolbar.setTitle(getString(R.string.feed_find_friends))
        toolbar.navigationIcon = getDrawable(R.drawable.arrow_left)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        val reactBaseView = findViewById<FrameLayout>(R.id.react_native_base_view)
        reactBaseView.addView(reactRootView)

        // Null props means the component gets no user id or post data from this activity.
        reactRootView?.startReactApplication(instanceManager, "PostDetailed", null)
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "PostDetailed")
        super.onResume()
    }
}
