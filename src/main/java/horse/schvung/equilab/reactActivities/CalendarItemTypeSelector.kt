/*
 * Hosts the React Native "CalendarItemTypeSelector" screen using view binding, under a toolbar
 * with an empty title and an up arrow. The intent's "params" bundle is passed to React nested
 * under a "params" prop. Screen tracking is set on resume. The up arrow acts as back.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType
import app.ui.binding.CalendarMenuBinding

class CalendarItemTypeSelector : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = CalendarMenuBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)

        val reactNativeContainer = binding.reactNativeCalendarMenu

        reactNativeContainer.addView(
            reactRootView()
        )


        val launchOptions = intent.getBundleExtra("params")

        // The toolbar is looked up by id, while the container comes from the binding.
        val toolbar = findViewById<Toolbar>(R.id.calendar_menu_toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val props = Bundle()
        // React reads the options as props.params; a missing extra leaves that entry null.
        props.putBundle("params", launchOptions)

        reactRootView()?.setBackgroundResource(R.color.background_react_grey)

        reactRootView()?.startReactApplication(
            instanceManager(),
            "CalendarItemTypeSelector",
            props
        )
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "CalendarItemTypeSelector")
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The item is still passed on to the base class after going back.
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
