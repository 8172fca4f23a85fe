/*
 * Hosts the React Native "SelectTraining" screen inside a native toolbar layout, building its
 * launch props from intent extras and switching between single and multiple choice. onCreate picks
 * the starting mode: a CalendarId extra preselects one entry in single mode, and a TrainingTypes
 * list turns on multiple mode only when it holds more than one id. Toolbar buttons, the menu item
 * and back press become events sent to the React side, and multipleChoiceEnabled decides which
 * event each sends. The selection comes back through finishWithSelection, which sets the activity
 * result at most once and closes the screen.
 */
package horse.schvung.equilab.reactActivities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.ui.binding.SelectTrainingTypesBinding
import app.lannetro.AppUtils
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class SelectTraining : ReactBaseActivity() {

    private lateinit var binding: SelectTrainingTypesBinding
    /**
     * Only its value at the end of onCreate reaches React as a prop; later changes are announced
     * through the enable and cancel events instead.
     */
    private var multipleChoiceEnabled: Boolean = false
    /**
     * Captured once in onCreate and never refreshed, so if no React context existed yet, every
     * later event is sent with null.
     */
    private var reactContext: ReactContext? = null
    /**
     * Guard for finishWithSelection; once true, further calls return without touching the result.
     */
    var resultSent: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SelectTrainingTypesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val reactRoot: FrameLayout = findViewById(R.id.react_native_select_training_types)
        reactRoot.addView(reactRootView)

        setSupportActionBar(findViewById(R.id.select_training_types_toolbar))
        // Read after the root view is attached but before the app is started below.
        reactContext = reactNativeHost.reactInstanceManager.currentReactContext

        val b = Bundle()
        val extras = intent.extras
        b.putString("userId", AppUtils.getCurrentUserId())

        // CalendarId wins over TrainingTypes; its single id is wrapped in a list so React always
        // receives "selected" as a list.
        if (intent.hasExtra("CalendarId")) {
            b.putStringArrayList(
                "selected",
                arrayListOf(intent.getStringExtra("CalendarId"))
            )
            multipleChoiceEnabled = false
        } else if (extras != null && extras.containsKey("TrainingTypes")) {
            // A missing list becomes empty, so size 0 keeps single mode. Example: ["a","b"] gives
            // size 2, multiple mode and a visible right button; ["a"] stays single.
            val array = intent.getStringArrayListExtra("TrainingTypes") ?: ArrayList()
            b.putStringArrayList(
                "selected",
                array
            )
            multipleChoiceEnabled = array.size > 1
            if (multipleChoiceEnabled) {
                // Only made visible here; in single mode the right button keeps whatever
                // visibility the layout gives it.
                findViewById<ImageView>(R.id.rightButtonSelectTrainingTypes).setVisibility(
                    View.VISIBLE
                )
            }
        }
        // In single mode this goes through handleDoneClick, which also sends the done event, so
        // the left button sends onSelectTrainingDoneClick in both modes.
        findViewById<ImageView>(R.id.leftButtonSelectTrainingTypes).setOnClickListener { view ->
            onLeftButtonClick(
                view
            )
        }
        findViewById<ImageView>(R.id.rightButtonSelectTrainingTypes).setOnClickListener { view ->
            onRightButtonClick(
                view
            )
        }


        // Added only when the extra exists, so React sees an absent prop rather than false in that
        // case.
        if (intent.hasExtra("hide_planned_trainings")) {
            b.putBoolean(
                "hidePlannedTrainings",
                intent.getBooleanExtra("hide_planned_trainings", false)
            )
        }
        b.putBoolean("multipleChoiceEnabled", multipleChoiceEnabled)

        // Merged last, so any key inside this bundle replaces the same key set above, for example
        // "userId" or "selected".
        if (intent.hasExtra("bundle")) {
            b.putAll(extras?.getBundle("bundle"))
        }
        reactRootView?.startReactApplication(instanceManager, "SelectTraining", b)
    }

    fun onLeftButtonClick(view: View) {
        if (!multipleChoiceEnabled) {
            handleDoneClick()
        } else {
            getCommunicatorModule()?.sendEvent(
                reactContext, "onSelectTrainingDoneClick", null
            )
        }
    }

    /**
     * Does nothing in single mode.
     */
    fun onRightButtonClick(view: View) {
        if (multipleChoiceEnabled) {
            getCommunicatorModule()?.sendEvent(
                reactContext, "onSelectTrainingDoneClick", null
            )
        }
    }

    /**
     * Every item other than the multiple-choice entry is ignored; it returns false in each case.
     */
    fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_item_multiple -> {
                enableMultipleChoice()
            }
            else -> {

            }
        }
        return false
    }

    /**
     * Undoes enableMultipleChoice: rebuilding the menu shows its items again, the left icon
     * becomes the close icon and the right button is hidden.
     */
    private fun disableMultipleChoice() {
        multipleChoiceEnabled = false

        getCommunicatorModule()?.sendEvent(
            reactContext, "onCancelMultipleTypesClick", null
        )
        invalidateOptionsMenu()
        findViewById<ImageView>(R.id.leftButtonSelectTrainingTypes).setImageResource(R.drawable.ic_close_dark)
        findViewById<ImageView>(R.id.rightButtonSelectTrainingTypes).visibility = View.INVISIBLE
    }

    fun enableMultipleChoice() {
        multipleChoiceEnabled = true
        getCommunicatorModule()?.sendEvent(
            reactContext, "onEnableMultipleTypesClick", null
        )
        // Rebuilding the menu runs onCreateOptionsMenu, which now hides every item because the
        // flag is already true.
        invalidateOptionsMenu()
        findViewById<ImageView>(R.id.rightButtonSelectTrainingTypes).visibility = View.VISIBLE
    }

    /**
     * Back press also lands here, so in multiple mode it leaves multiple mode instead of asking
     * React to finish.
     */
    private fun handleDoneClick() {
        if (!multipleChoiceEnabled) {
            getCommunicatorModule()?.sendEvent(
                reactContext, "onSelectTrainingDoneClick", null
            )
        } else {
            disableMultipleChoice()
        }
    }

    /**
     * Returns the selection to the caller and closes the activity.
     * The result is delivered at most once.
     */
    fun finishWithSelection(
        trainingTypeIds: ReadableArray,
        plannedTrainingId: String?,
        horseId: String?,
        noteWritten: String?,
        calendarRecurringId: String?,
        trainingSketch: ReadableArray?
    ) {
        if (resultSent) {
            return
        }
        resultSent = true
        // A local Intent that shadows the activity's launch intent for the rest of this method.
        val intent = Intent()
        if (plannedTrainingId != null) {
            intent.putExtra("plannedTrainingId", plannedTrainingId)
        }
        if (calendarRecurringId != null) {
            intent.putExtra("calendarRecurringId", calendarRecurringId)
        }
        // Always put, even when null, unlike the optional ids above.
        intent.putExtra("NoteWriten", noteWritten)
        if (horseId != null) {
            intent.putExtra("horseId", horseId)
        }
        // Each element is turned into text with toString; a JS number arrives as a Double, so 3
        // becomes "3.0".
        intent.putStringArrayListExtra(
            "trainingTypeIds",
            ArrayList(trainingTypeIds.toArrayList().map { it.toString() })
        )
        // A null sketch becomes an empty list, so this extra is always present in the result.
        intent.putStringArrayListExtra(
            "trainingSketch",
            ArrayList(
                trainingSketch?.toArrayList()?.map { it.toString() } ?: emptyList(),
            )
        )
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_select_training_types, menu)

        // The listener is attached again on every menu rebuild, routing toolbar clicks to
        // onMenuItemClick.
        binding.toolbar.setOnMenuItemClickListener { item -> onMenuItemClick(item) }

        // Item visibility follows the mode: every item hidden in multiple mode and shown in single
        // mode.
        if (menu.size() > 0) {
            if (multipleChoiceEnabled) {
                for (i in 0 until menu.size()) {
                    menu.getItem(i)?.isVisible = false
                }
            } else {
                for (i in 0 until menu.size()) {
                    menu.getItem(i)?.isVisible = true
                }
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * super is not called, so back never closes the activity directly; the screen only finishes
     * through finishWithSelection.
     */
    override fun onBackPressed() {
        handleDoneClick()
    }

    override fun onResume() {
        // Screen tracking runs on each resume, before the base class resumes.
        ScreenTrackingType.setReactScreen(this, "SelectTraining")
        SegmentAnalyticsScreen.SelectTrainingTypes.trackScreen()
        super.onResume()
    }

}
