/*
 * Hosts the React Native "CalendarMonthlyOverview" screen under a toolbar that is used directly,
 * not installed as the action bar. The toolbar's own menu and navigation listeners handle its
 * clicks. "Today" sends "onScrollToCurrentMonth" to React, and the back arrow finishes the
 * activity. The launch options are passed to React unchanged as props.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

class CalendarMonthlyOverviewActivity : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_calendar_monthly_overview)
        val reactNativeContainer =
            findViewById<FrameLayout>(R.id.react_native_monthly_overview)

        reactNativeContainer.addView(
            reactRootView()
        )

        val toolbar = findViewById<Toolbar>(R.id.calendar_monthly_overview_toolbar)
        // Because the toolbar is never given to setSupportActionBar, its menu is inflated here and
        // its clicks go to the listener below.
        toolbar.inflateMenu(R.menu.menu_calendar)
        toolbar.navigationIcon = getDrawable(R.drawable.ic_arrow_back)

        toolbar.setOnMenuItemClickListener { menuItem: MenuItem ->
            val id = menuItem.itemId
            // Any item other than menu_today does nothing here.
            if (id == R.id.menu_today) {
                val module = communicatorModule()
                module?.sendEvent(reactNativeHost.reactInstanceManager?.currentReactContext, "onScrollToCurrentMonth", null)

            }
            // Returns false for every item, which reports the click as unhandled.
            false
        }

        toolbar.setNavigationOnClickListener {
            // The back arrow closes the screen directly rather than going through
            // onOptionsItemSelected.
            finish()
        }

        reactRootView()?.setBackgroundResource(R.color.background_react_grey)

        val launchOptions = intent.getBundleExtra("params")
        reactRootView()?.startReactApplication(
            instanceManager(),
            "CalendarMonthlyOverview",
            launchOptions
        )
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "CalendarMonthlyOverview")
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
