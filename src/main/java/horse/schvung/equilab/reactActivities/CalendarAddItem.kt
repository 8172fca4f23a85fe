/*
 * Hosts the React Native "AddItem" screen inside a native layout with a toolbar and a Next button.
 * onCreate attaches the React root view, titles the toolbar from the "params" extra and starts the
 * React app with that extra as props. The Next button only forwards a click event to React.
 * setNextEnabled shows or hides the button. onActivityResult closes this screen when a launched
 * screen reports back.
 */
package horse.schvung.equilab.reactActivities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

class CalendarAddItem : ReactBaseActivity() {
    var nextButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_calendar_add_item)
        val reactNativeContainer = findViewById<FrameLayout>(R.id.react_native_calendar_add_item)

        // The root view goes into the container before startReactApplication runs below, so the
        // React app renders into an attached view.
        reactNativeContainer.addView(
            reactRootView()
        )

        val launchOptions = intent.getBundleExtra("params")

        val toolbar = findViewById<Toolbar?>(R.id.calendar_select_types_toolbar)
        setSupportActionBar(toolbar)

        val navTitle = launchOptions?.getString("navbarTitle")
        supportActionBar?.title = navTitle
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        nextButton = findViewById(R.id.next_button)
        // INVISIBLE keeps the button's layout space, unlike GONE.
        nextButton?.visibility = View.INVISIBLE
        nextButton?.isEnabled = false
        nextButton?.setOnClickListener {
            val module = communicatorModule()
            module?.sendEvent(
                reactNativeHost.reactInstanceManager?.currentReactContext,
                "onAddItemDoneClick",
                null
            )

        }

        val props = Bundle()
        // The options are nested rather than passed directly, so React reads them as props.params;
        // a missing extra leaves that entry null.
        props.putBundle("params", launchOptions)
        reactRootView()?.setBackgroundResource(R.color.background_react_grey)
        reactRootView()?.startReactApplication(
            instanceManager(),
            "AddItem",
            props
        )
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "AddItem")
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow acts like the back key, and the item is still passed on to the base
            // class afterwards.
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Visibility and enabled state always change together, so the button is never shown but
     * unclickable, or hidden but clickable.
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

    // close this screen when the started screen reports the finish result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both codes must match exactly; any other pair is only passed on to the base class.
        if (requestCode == 20456 && resultCode == 20455) {
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
