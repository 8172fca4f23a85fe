/*
 * Sets up a toolbar titled with the training timeline string, whose back icon closes the activity.
 * It then starts the React app with props that are built once in onCreate.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.lannetro.AppUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import base.ReactToolbarActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.models.enums.SpeedUnit
import horse.schvung.equilab.models.enums.TemperatureUnit
import horse.schvung.equilab.models.enums.WeightUnit

/**
 * Hosts the React Native "TrainingTimeline" screen.
 *
 * Receives `trainingId` from intent extras and passes it to React via the
 * initial props bundle. Measurement preferences for distance, weight, speed,
 * and temperature are encoded as a nested `localData` bundle.
 */
class TrainingTimelineActivity : ReactToolbarActivity() {

    /**
     * Reads the currently chosen unit of each kind and stores its reactId string under a fixed
     * key. The result is a WritableMap, which onCreate converts to a Bundle with
     * Arguments.toBundle.
     */
    private fun buildUnitPreferences(): WritableMap {
        return Arguments.createMap().apply {
            putString("distanceUnit", DistanceLongUnit.chosen().reactId())
            putString("weightUnit", WeightUnit.chosen().reactId())
            putString("speedUnit", SpeedUnit.chosen().reactId())
            putString("temperatureUnit", TemperatureUnit.chosen().reactId())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_react_base_with_toolbar)

        val toolbar = findViewById<Toolbar>(R.id.react_base_toolbar)
        toolbar.title = getString(R.string.training_timeline)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_chevron_left_black_24dp)
        toolbar.setNavigationOnClickListener { finishActivity(this, it) }

        val bundle = Bundle().apply {
            putBundle("localData", Arguments.toBundle(buildUnitPreferences()))
            // Null if the extra is missing; it is passed on as is.
            putString("trainingId", intent.getStringExtra("trainingId"))
            putString("userId", AppUtils.getCurrentUserId())
        }

        // The root view is attached to the layout's container before the React app is started in
        // it.
        findViewById<FrameLayout>(R.id.react_native_base_view).addView(reactRootView)
        reactRootView?.setBackgroundResource(R.color.background_react_grey)
        reactRootView?.startReactApplication(reactManager, "TrainingTimeline", bundle)
    }

    override fun onResume() {
        // Screen tracking is recorded before the superclass resume runs.
        ScreenTrackingType.setReactScreen(this, "TrainingTimeline")
        super.onResume()
    }

    companion object {
        /**
         * Called from the toolbar navigation listener with the activity and the clicked view.
         */
        private fun finishActivity(activity: TrainingTimelineActivity, view: View) = activity.finish()
    }
}
