/*
 * Hosts the React Native "SelectDate" screen with a toolbar and a Next button that starts hidden.
 * onCreate adds the signed-in user's id to the launch options, titles the toolbar from them and
 * starts React with them as props. A click on Next only sends "onDateSelectorNext" to React.
 * setNextEnabled shows or hides the button.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import app.lannetro.AppUtils
import app.ui.binding.CalendarSelectDateBinding
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

class CalendarSelectDate : ReactBaseActivity() {
    var nextButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = CalendarSelectDateBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)

        val reactNativeContainer = binding.reactNativeCalendarSelectDate

        reactNativeContainer.addView(
            reactRootView()
        )


        val launchOptions = intent.getBundleExtra("params")
        // This changes the intent's own bundle, and that bundle is passed to React directly, not
        // nested under "params". Without the extra, no id is added and the props are null.
        launchOptions?.putString("userId", AppUtils.getCurrentUserId()) // default to the signed-in user

        val toolbar = findViewById<Toolbar?>(R.id.calendar_select_date_toolbar)
        setSupportActionBar(toolbar)

        val navTitle = launchOptions?.getString("navbarTitle")
        supportActionBar?.title = navTitle
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        nextButton = findViewById(R.id.next_button)
        // INVISIBLE keeps the button's layout space while it is hidden.
        nextButton?.visibility = View.INVISIBLE
        nextButton?.isEnabled = false
        nextButton?.setOnClickListener {
            val module = communicatorModule()
            // The event carries no payload.
            module?.sendEvent(reactNativeHost.reactInstanceManager?.currentReactContext, "onDateSelectorNext", null)
        }


        reactRootView()?.setBackgroundResource(R.color.background_react_grey)

        reactRootView()?.startReactApplication(
            instanceManager(),
            "SelectDate",
            launchOptions
        )
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "SelectDate")
        super.onResume()
    }

    /**
     * Visibility and enabled state always change together.
     */
    fun setNextEnabled(enabled: Boolean) {
        if (enabled) {
            nextButton?.visibility = View.VISIBLE
            nextButton?.isEnabled = true
        } else {
            nextButton?.visibility = View.INVISIBLE
            nextButton?.isEnabled = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow acts as back, and the item is still passed on to the base class.
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
