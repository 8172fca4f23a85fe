/*
 * Hosts the React Native "SocialFeed" screen in a tab fragment. onAttach creates the root view and
 * takes the shared ReactInstanceManager, and onCreateView puts that root view into the layout.
 * onActivityCreated then starts the app with the user's id and sets up the toolbar menu.
 * Visibility changes and resumes notify the React side through ReactCommunicatorModule events, and
 * onDestroyView unmounts and detaches the root view.
 */
package horse.schvung.equilab.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.auth.FirebaseAuth

import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.reactActivities.FindFriendsActivity
import horse.schvung.equilab.reactActivities.FriendsListActivity
import horse.schvung.equilab.tabs.TabActivity

class SocialFeedFragment : Fragment() {

    private var reactRootView: ReactRootView? = null
    private var reactInstanceManager: ReactInstanceManager? = null
    private var reactCommunicatorModule: ReactCommunicator.ReactCommunicatorModule? = null
    /**
     * Used both as the name of the React app to start and as the payload of the appear and
     * disappear events, so these stay in step.
     */
    private val screenName = "SocialFeed"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val data = Arguments.createMap()
        val auth = FirebaseAuth.getInstance()
        val mUser = auth.currentUser
        data.putString("userId", mUser?.uid)
        data.getString("userId")

        val launchOptions = Arguments.toBundle(data)
        // With the safe call, the app is silently not started if the root view is null.
        reactRootView?.startReactApplication(reactInstanceManager, screenName, launchOptions)

        val socialFeedToolbar: Toolbar? = view?.findViewById(R.id.social_feed_toolbar)
        socialFeedToolbar?.apply {
            title = getString(R.string.feed_friends)
            inflateMenu(R.menu.menu_social_feed)

            setOnMenuItemClickListener {
                when (it.itemId) {
                    // Tracks the find-friends start before opening FindFriendsActivity, while the
                    // friends-list item opens FriendsListActivity without tracking.
                    R.id.menu_add_friends_from_feed -> {
                        SegmentAnalyticsEvent.FindFriendsStarted.trackEvent()
                        // The label picks the fragment's context, because inside apply a bare
                        // context would resolve to the toolbar's.
                        val friendsIntent = Intent(this@SocialFeedFragment.context, FindFriendsActivity::class.java)
                        startActivity(friendsIntent)
                    }
                    R.id.menu_find_friends -> {
                        val friendsIntent = Intent(this@SocialFeedFragment.context, FriendsListActivity::class.java)
                        startActivity(friendsIntent)
                    }
                }
                false
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        reactRootView = ReactRootView(context)
        reactInstanceManager = App.Companion.getInstance().reactNativeHost.reactInstanceManager
        reactCommunicatorModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(context))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        val view = inflater.inflate(R.layout.social_feed_fragment, container, false)

        val reactHolder = view.findViewById(R.id.react_native_feed) as ViewGroup
        // The inflated tree has no parent yet, so rootView here is the fragment's inflated root
        // and the grey background covers the whole layout.
        with(reactHolder.rootView) {
            if (this != null) {
                setBackgroundResource(R.color.background_react_grey)
            }
        }
        reactHolder.addView(reactRootView)

        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Hiding sends componentWillDisappear. Showing hides the activity toolbar and records the
        // screen, which requires the host to be a TabActivity or the cast throws. The appear event
        // comes only from onResume.
        if (hidden) {
            reactCommunicatorModule?.sendEvent(
                reactInstanceManager?.currentReactContext,
                "componentWillDisappear",
                screenName
            )
        } else {
            (activity as TabActivity).setToolbarVisible(false)
            ScreenTrackingType.setReactScreen(activity, screenName)
        }
    }

    override fun onResume() {
        super.onResume()
        reactCommunicatorModule?.sendEvent(
            reactInstanceManager?.currentReactContext,
            "componentWillAppear",
            screenName
        )
    }

    /**
     * Unmounting the app and removing the root view from its holder lets a recreated view add it
     * again.
     */
    override fun onDestroyView() {
        reactRootView?.unmountReactApplication()
        (reactRootView?.parent as? ViewGroup)?.removeView(reactRootView)
        super.onDestroyView()
    }
}
