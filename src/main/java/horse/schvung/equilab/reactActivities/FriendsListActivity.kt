/*
 * Shows the React Native "FriendsList" screen in one of two modes, chosen by the launch intent.
 * With a horseId extra, the toolbar is retitled for picking the horse's rider and gets no menu.
 * Without it, the toolbar gets an add-friend menu that opens FindFriendsActivity. Both ids and the
 * current user id go to JS as props, and every resume sends a componentWillAppear event naming
 * this screen.
 */
package horse.schvung.equilab.reactActivities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import app.lannetro.AppUtils
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent

class FriendsListActivity : ReactBaseActivity() {
    override fun onResume() {
        // Tracking and the event run after super.onResume. If communicatorModule() is null the
        // event is skipped, and if there is no current React context, null is passed as the
        // context.
        super.onResume()
        ScreenTrackingType.setReactScreen(this, "FriendsList")
        communicatorModule()?.sendEvent(reactInstanceManager()?.currentReactContext, "componentWillAppear", "FriendsList")
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_react_base_with_toolbar)
        val toolbar = findViewById<Toolbar>(R.id.react_base_toolbar)

        val horseId = intent.getStringExtra("horseId")
        // The extra is read as "friendID" but passed to JS as "friendId"; either id is null when
        // its extra is absent.
        val riderId = intent.getStringExtra("friendID")

        toolbar?.apply {
            title = getString(R.string.feed_friends_list)
            navigationIcon = ContextCompat.getDrawable(this@FriendsListActivity, R.drawable.ic_arrow_back)
            setNavigationOnClickListener { onNavigationClick(it) }

            if (horseId != null) { // We are selecting from our friends list who is riding the horse we added
                title = getString(R.string.edit_horse_add_rider)
            } else { // Otherwise the plain friends list with an add-friend menu
                inflateMenu(R.menu.menu_friend_list)
                setOnMenuItemClickListener { onMenuItemSelected(it) }
            }
        }

        val stringMap = Arguments.createMap()
        stringMap.putString("horseId", horseId)
        stringMap.putString("friendId", riderId)
        stringMap.putString("userId", AppUtils.currentUserId)
        val na = Arguments.toBundle(stringMap)

        findViewById<FrameLayout>(R.id.react_native_base_view).addView(createReactRootView())
        createReactRootView()?.setBackgroundResource(R.color.background_react_grey)
        createReactRootView()?.startReactApplication(
            reactInstanceManager(),
            "FriendsList",
            na
        )
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    /**
     * Only the add-friend item acts, and it logs the find-friends event before starting the
     * screen. The method returns false for every item, including that one.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_add_friend) {
            SegmentAnalyticsEvent.FindFriendsStarted.trackEvent()
            startActivity(Intent(this, FindFriendsActivity::class.java))
        }
        return false
    }
}
