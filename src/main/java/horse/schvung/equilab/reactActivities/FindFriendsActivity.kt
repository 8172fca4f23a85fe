/*
 * Runs the React Native "FindFriends" screen below a toolbar whose back arrow closes the activity.
 * The only initial prop is the current user id. Each resume reports the screen to
 * ScreenTrackingType before the base class resumes.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import app.lannetro.AppUtils
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

class FindFriendsActivity : ReactBaseActivity() {

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "FindFriends")
        super.onResume()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set by resource id rather than through view binding, so the toolbar is
        // looked up by id; the calls on it below have no null check.
        setContentView(R.layout.activity_react_base_with_toolbar)

        val toolbar = findViewById<Toolbar>(R.id.react_base_toolbar)
        toolbar.setTitle(getString(R.string.feed_find_friends))
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }

        // The props are built as a React WritableMap and then converted with Arguments.toBundle,
        // because startReactApplication takes a Bundle.
        val stringMap = Arguments.createMap()
        stringMap.putString("userId", AppUtils.currentUserId)
        val na = Arguments.toBundle(stringMap)

        findViewById<FrameLayout>(R.id.react_native_base_view).addView(createReactRootView())
        createReactRootView()?.setBackgroundResource(R.color.background_react_grey)
        createReactRootView()?.startReactApplication(
            reactInstanceManager(),
            "FindFriends",
            na
        )
    }

    private fun onNavigationClick(view: View) {
        finish()
    }
}
