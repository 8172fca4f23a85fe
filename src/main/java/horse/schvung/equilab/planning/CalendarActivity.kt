/*
 * Hosts the React Native "Calendar" component under a native toolbar. onCreate inflates the layout
 * and places the inherited reactRootView in a container. It wires the toolbar's back button and
 * today menu item, then starts the React app with userId and an optional startDate as initial
 * props. The lifecycle methods tell the JS side through reactCommunicatorModule when the screen
 * appears or disappears, and onResume also records screen tracking.
 */
package horse.schvung.equilab.planning

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.ReactCommunicator

import app.lannetro.AppUtils
import app.lannetro.simpleClassName

class CalendarActivity : ReactBaseActivity() {
    private fun onNavigationClick(
        @Suppress("UNUSED_PARAMETER") v: View,
    ) {
        finish()
    }

    /**
     * Sends onScrollToToday to the JS side only for menu_today, and returns false in every case,
     * so the click is never reported as consumed. This context comes from the App's
     * reactNativeHost, while the lifecycle methods use the inherited reactInstanceManager.
     */
    private fun onTodayMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_today) {
            val reactCommunicator: ReactCommunicator.ReactCommunicatorModule? = reactCommunicatorModule
            reactCommunicator?.sendEvent(
                App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext,
                "onScrollToToday",
                null,
            )
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_calendar)
        val container = findViewById<FrameLayout>(R.id.react_native_feed_calendar)
        container.addView(reactRootView)
        val toolbar = findViewById<Toolbar>(R.id.calendar_toolbar)
        toolbar.title = getString(R.string.calendar_calendar)
        toolbar.navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { v -> onNavigationClick(v) }
        toolbar.inflateMenu(R.menu.menu_calendar)
        toolbar.setOnMenuItemClickListener { item -> onTodayMenuItemClick(item) }
        // The props are built as a WritableMap and converted to the Bundle that
        // startReactApplication takes. startDate is added only when the intent carries that extra,
        // so without it the key is absent rather than null.
        val properties = Arguments.createMap()
        properties.putString("userId", AppUtils.getCurrentUserId())
        intent.getStringExtra("startDate")?.let {
            properties.putString("startDate", it)
        }
        AnalyticsEvent.calendarOpen.log()
        val initialProperties = Arguments.toBundle(properties)
        reactRootView?.startReactApplication(
            reactInstanceManager,
            "Calendar",
            initialProperties,
        )
    }

    override fun onPause() {
        super.onPause()
        reactCommunicatorModule?.sendEvent(
            reactInstanceManager?.currentReactContext,
            "componentWillDisappear",
            "Calendar",
        )
        simpleClassName()
    }

    override fun onResume() {
        super.onResume()
        // Screen tracking is recorded before the appear event is sent to the JS component.
        ScreenTrackingType.setReactScreen(this, "Calendar")
        SegmentAnalyticsScreen.Calendar.trackScreen()
        reactCommunicatorModule?.sendEvent(
            reactInstanceManager?.currentReactContext,
            "componentWillAppear",
            "Calendar",
        )
        simpleClassName()
    }
}
