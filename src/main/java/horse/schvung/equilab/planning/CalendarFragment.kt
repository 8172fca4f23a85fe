/*
 * Hosts a React Native screen named "Calendar" inside a tab fragment. onAttach creates the
 * ReactRootView and takes the app-wide ReactInstanceManager. onCreateView places that root view in
 * the inflated layout, and onActivityCreated then starts the React app with the signed-in user's
 * id and sets up the toolbar. onResume and onPause send componentWillAppear and
 * componentWillDisappear events to the React side. onDestroyView unmounts and detaches the root
 * view so a later onCreateView can add it again.
 */
package horse.schvung.equilab.planning

import android.content.Context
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
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.tabs.TabActivity

class CalendarFragment : Fragment() {

    /**
     * Created in onAttach and reused when the view is recreated, so it must have no parent before
     * onCreateView adds it.
     */
    private var reactRootView: ReactRootView? = null
    private var reactInstanceManager: ReactInstanceManager? = null
    private var reactCommunicatorModule: ReactCommunicator.ReactCommunicatorModule? = null
    private val logTag = "CalendarFragment"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val data = Arguments.createMap()
        val auth = FirebaseAuth.getInstance()
        val mUser = auth.currentUser
        // uid is null when no user is signed in, so the React app then receives a null userId.
        data.putString("userId", mUser?.uid)
        lateinit var launchOptions: Bundle
        launchOptions = Arguments.toBundle(data)
        // The non-null assertion relies on onAttach having run, and the fragment lifecycle calls
        // onAttach before onActivityCreated.
        reactRootView!!.startReactApplication(
            reactInstanceManager,
            "Calendar",
            launchOptions
        )

        val calendarToolbar: Toolbar? = view?.findViewById(R.id.calendar_toolbar)
        calendarToolbar?.apply {
            title = getString(R.string.calendar_calendar)
            inflateMenu(R.menu.menu_calendar)
            setOnMenuItemClickListener {
                when (it.itemId) {
                    // The today item asks the React calendar to scroll to the current day, and
                    // sends no payload with the event.
                    R.id.menu_today -> reactCommunicatorModule?.sendEvent(
                        App.Companion.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext,
                        "onScrollToToday",
                        null
                    )
                }
                // Returning false reports the click as not consumed.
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
        val view = inflater.inflate(R.layout.fragment_calendar, container, false)

        val reactHolder = view.findViewById(R.id.react_native_feed_calendar) as ViewGroup
        reactHolder.addView(reactRootView)

        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Showing the tab hides the activity toolbar and records analytics, and the cast throws
        // unless the host is a TabActivity; no appear event is sent here, only from onResume.
        if (!hidden) {
            (activity as TabActivity).setToolbarVisible(false)
            ScreenTrackingType.setReactScreen(activity, "Calendar")
            AnalyticsEvent.calendarOpen.log()
        }
        super.onHiddenChanged(hidden)
    }

    override fun onPause() {
        super.onPause()
        reactCommunicatorModule?.sendEvent(
            reactInstanceManager?.currentReactContext,
            "componentWillDisappear",
            "Calendar"
        )
    }

    override fun onResume() {
        super.onResume()
        reactCommunicatorModule?.sendEvent(
            reactInstanceManager?.currentReactContext,
            "componentWillAppear",
            "Calendar"
        )
    }

    override fun onDestroyView() {
        // Unmounting stops the React app, and removing the root view from its holder lets the next
        // onCreateView call addView on it without a parent conflict.
        reactRootView?.unmountReactApplication()
        (reactRootView?.parent as? ViewGroup)?.removeView(reactRootView)
        super.onDestroyView()
    }
}
