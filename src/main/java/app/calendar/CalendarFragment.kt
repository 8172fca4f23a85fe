/*
 * Hosts the React Native "Calendar" screen inside a native fragment with a toolbar. A root view
 * and a communicator module are made in onAttach, and the root view is placed in the layout in
 * onCreateView. It is started in onViewCreated with the current user id and unmounted and detached
 * in onDestroyView. Resume and pause send appear and disappear events to the React side. Being
 * unhidden updates the status bar, screen tracking and analytics. The toolbar's "today" item asks
 * the React side to scroll to today.
 */
package app.calendar

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.lannetro.AppUtils
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.tabs.TabActivity

class CalendarFragment : Fragment() {

    var screenName: String = "CalendarFragment"
    var reactRootView: ReactRootView? = null
    var reactInstanceManager: ReactInstanceManager? = null
    var communicatorModule: ReactCommunicator.ReactCommunicatorModule? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        reactRootView = ReactRootView(context)
        reactInstanceManager = App.getInstance().reactNativeHost.reactInstanceManager
        // The module gets its own application context wrapping the host context; events are sent
        // with the instance manager's current React context instead.
        communicatorModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(context))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_calendar, container, false)
        val layout = view.findViewById<ViewGroup>(R.id.react_native_feed_calendar)
        // The same root view made in onAttach is reused each time the view is built, which is why
        // onDestroyView detaches it from its parent.
        layout.addView(reactRootView)
        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Only runs when the fragment becomes visible; the cast requires the host activity to be a
        // TabActivity.
        if (!hidden) {
            (activity as TabActivity).setStatusBarStyle(false)
            ScreenTrackingType.setReactScreen(activity, "Calendar");
            AnalyticsEvent.calendarOpen.log()
        }
        super.onHiddenChanged(hidden)
    }

    override fun onPause() {
        super.onPause()
        // The current React context may be null if React has not started yet; it is passed on as
        // is.
        communicatorModule?.sendEvent(reactInstanceManager?.currentReactContext, "componentWillDisappear", "Calendar")
    }

    override fun onResume() {
        super.onResume()
        communicatorModule?.sendEvent(reactInstanceManager?.currentReactContext, "componentWillAppear", "Calendar")
    }

    override fun onDestroyView() {
        reactRootView?.unmountReactApplication()
        (reactRootView?.parent as? ViewGroup)?.removeView(reactRootView)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = Arguments.createMap()
        bundle.putString("userId", AppUtils.getCurrentUserId())
        val arg = Arguments.toBundle(bundle)
        // The root view is non-null here because onAttach always runs before onViewCreated.
        reactRootView!!.startReactApplication(reactInstanceManager, "Calendar", arg)
        val toolbar = view.findViewById<Toolbar>(R.id.calendar_toolbar)
        toolbar?.apply {
            title = getString(R.string.calendar_calendar)
            inflateMenu(R.menu.menu_calendar)
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_today -> {
                        communicatorModule?.sendEvent(App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext, "onScrollToToday", null)
                    }
                }
                // Returning false reports the click as not consumed.
                false
            }
        }
    }
}
