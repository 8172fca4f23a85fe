/*
 * Lets the user record a past training by hand: start date and time, duration, distance, pace, how
 * the time splits across gaits, ground type, training types, rider and horse ratings, a note and
 * privacy. onCreate binds the view lists, can prefill its state from a "bundle" extra, and wires
 * the pickers, preset buttons, seek bars and rating buttons. These controls all write into shared
 * fields: dateTime, the two performance values, the training type ids and map, and the planned
 * training id. Choosing save runs saveManualTraining, which checks the input and builds a
 * Training. It then hands the Training to saveTrainingAndFinish and onTrainingSaved, which start
 * syncing, notify the React Native side, open the summary screen and close this one.
 */
package horse.schvung.equilab.training

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import app.ui.binding.ActivityAddTrainingManualBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.ChallengeProgressManager
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.GroundType
import horse.schvung.equilab.models.enums.TrainingPrivacy
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.reactActivities.SelectTraining
import horse.schvung.equilab.reactActivities.TrainingSummaryActivity
import java.util.Calendar
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import time.Clock
import training.Training
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.HorseSelector
import app.lannetro.ImageUtils
import app.lannetro.format
import app.lannetro.TrainingRepository
import app.lannetro.TrainingSync2

/**
 * Started with an optional "bundle" extra whose keys dateTime, plannedTrainingId, horseId, note,
 * trainingTypeIds, calendarRecurringId and trainingImages prefill the form; on save it sets a
 * result carrying the start time as "startTime".
 */
class AddManualTrainingActivity : AppCompatActivity() {

    /**
     * Built in onCreate around a new ReactApplicationContext for this activity, and used after
     * saving to refresh the calendar on the React side and to send the new training there.
     */
    lateinit var reactCommunicatorModule: ReactCommunicator.ReactCommunicatorModule

    lateinit var binding: ActivityAddTrainingManualBinding

    /**
     * Given a fresh id from Training.newId() in onCreate; saveManualTraining copies it into the
     * saved training.
     */
    private var trainingId: String? = null

    /**
     * Starts as the current local time with seconds cleared; onCreate then clears the minutes as
     * well, and the date and time pickers change it afterwards.
     */
    var dateTime: DateTime = DateTime(Calendar.getInstance()).withSecondOfMinute(0)
    /**
     * Rating index 0 to 4 picked with the happy buttons, or null when nothing is picked; it
     * doubles as the "previously selected" index passed to updateHorseHappy.
     */
    private var horsePerformance: Int? = null
    private var riderPerformance: Int? = null

    /**
     * Set only while saving, pointing at the user's "posts" collection in Firestore, so that a new
     * post id can be drawn from it.
     */
    private var postsQuery: CollectionReference? = null

    /**
     * Raw type ids from the last selection; when no planned training is set they are passed back
     * to SelectTraining so it can show the current choice.
     */
    private var trainingTypeIds: ArrayList<String>? = null

    /** Planned training ID */
    private var plannedTrainingId: String? = null

    /**
     * Ids from the selection that TrainingType recognises, each mapped to true; the saved training
     * gets this map, or an empty one when it is null.
     */
    private var trainingTypesMap: HashMap<String, Boolean>? = null

    private lateinit var timeBtns: ArrayList<Button>
    private lateinit var kmBtns: ArrayList<Button>

    private lateinit var strideSeekbars: ArrayList<SeekBar>
    private lateinit var strideTextViews: ArrayList<TextView>
    /**
     * Reentrancy guard for the seek bar listener: lowering the other bars fires the same listener
     * again, and this flag stops those nested calls from starting their own balancing loop.
     */
    private var adjustingSeekbars = false

    private lateinit var riderHappyBtns: ArrayList<ImageButton>
    private lateinit var horseHappyBtns: ArrayList<ImageButton>

    private lateinit var typesOfTraining: Array<String>
    private lateinit var abbTypesOfTraining: Array<String>
    private lateinit var checkedTypes: BooleanArray

    private lateinit var loadingDialog: Dialog

    /**
     * Image references taken from the bundle; only entries that start with "http" are kept for the
     * saved training.
     */
    private var trainingImages: ArrayList<String>? = null
    /**
     * Read from the bundle and passed unchanged into Training.manualTraining.
     */
    var calendarRecurringId: String? = null

    /**
     * Set at the start of saveManualTraining and cleared only when validation fails, so that later
     * menu taps do not start a second save.
     */
    var saving = false
    /**
     * The ignoreUnknownKeys setting only affects decoding; in this class the instance is used to
     * encode the training sent to React.
     */
    val json = Json { ignoreUnknownKeys = true }

    /**
     * Registered with ActiveHorseHandler under "ManualTraining" in onCreate and removed in
     * onDestroy. For a non-Icelandic or null horse it zeroes the tölt bar before hiding it, so
     * that tölt time no longer counts in the gait split.
     */
    private var onHorseLoaded: (Horse?) -> Unit = { horse ->
        if (horse?.isIcelandic == true) {
            binding.toltSeekbarLayout.visibility = View.VISIBLE
        } else {
            strideSeekbars[3].progress = 0
            binding.toltSeekbarLayout.visibility = View.GONE
        }
    }

    /**
     * Declared as a property so that it is registered before the activity starts, which the
     * Activity Result API requires. A result without data, without a "trainingTypeIds" extra, or
     * not RESULT_OK leaves the form unchanged.
     */
    private val trainingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        val intent = result.data ?: return@registerForActivityResult

        if (intent.hasExtra("trainingTypeIds") && result.resultCode == Activity.RESULT_OK) {
            applyTrainingTypes(intent)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAddTrainingManualBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each opening of this screen creates its own communicator module.
        reactCommunicatorModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(this))

        // Must run before the setup calls below, because they read the button, seek bar and text
        // view lists that bindViews fills.
        bindViews()

        binding.socialFeedBtn.visibility = View.VISIBLE

        setSupportActionBar(binding.addManualToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        setupGroundSpinner()

        // The id is created up front so that it already exists when the training is built on save.
        trainingId = Training.newId()

        typesOfTraining = TrainingType.getTranslatedAsList(this)
        abbTypesOfTraining = TrainingType.abbTranslatedAsList

        checkedTypes = BooleanArray(typesOfTraining.size)
        for ((i) in checkedTypes.indices.withIndex()) {
            checkedTypes[i] = false
        }

        if (AppUtils.isIcelandicActiveHorse()) {
            binding.toltSeekbarLayout.visibility = View.VISIBLE
        }


        binding.btnDate.isActivated = true
        binding.btnTime.isActivated = true

        // The distance hint and label follow the user's chosen long-distance unit;
        // saveManualTraining converts the entered number from that unit to metres.
        val labelDistanceLong = DistanceLongUnit.chosen().abbrLabel()
        binding.edittextTrainingLength.hint = labelDistanceLong
        binding.distanceLabel.text = getString(R.string.add_manual_training_distance_label, labelDistanceLong)


        // Clears the minutes, so the default start time falls on the full hour, for example 14:37
        // becomes 14:00.
        dateTime = dateTime.minuteOfHour().setCopy(0)

        // The bundle date is parsed as an ISO string and also rounded down to the hour;
        // showDatePicker reads the same value again as the latest date it allows.
        intent.getBundleExtra("bundle")?.let { bundle ->
            if (bundle.getString("dateTime") != null) {
                dateTime = DateTime(bundle.getString("dateTime")!!).minuteOfHour().setCopy(0)
            }
            restoreFromBundle(bundle)
            readImagesFromBundle(bundle)
        }

        // Shows dateTime only once any bundle date has been applied, so the buttons show the final
        // start time.
        updateTimeDisplay(dateTime)

        setupStrideSeekbars()
        setupClickListeners()
        setupNoteTextWatcher()
        setupHorseProfile()
        createLoadingDialog()

        // From here on, a change of the active horse shows or hides the tölt bar through
        // onHorseLoaded.
        ActiveHorseHandler.callbacks["ManualTraining"] = onHorseLoaded
    }

    private fun setupHorseProfile() {
        // The two false flags are passed straight to HorseSelector; which options they switch off
        // is decided there.
        HorseSelector(
            this,
            findViewById<View>(R.id.horse_profile_view),
            false,
            false
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_manual_training, menu)
        // The save item is enabled every time the menu is built; the saving flag alone guards
        // against a repeated save.
        menu.findItem(R.id.menu_save_manual_training).isEnabled = true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_save_manual_training -> {
                if (!saving) {
                    // saveManualTraining runs on the main thread, where it reads views and shows
                    // dialogs directly.
                    CoroutineScope(Dispatchers.Main).launch {
                        saveManualTraining()
                    }
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // loadingDialog is lateinit and created in onCreate; dismissing it here stops a dialog
        // from outliving the activity window.
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
        // Removing the callback lets the handler stop holding a reference to this activity once it
        // is destroyed.
        ActiveHorseHandler.callbacks.remove("ManualTraining")
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onResume() {
        super.onResume()
        SegmentAnalyticsScreen.ManualEntry.trackScreen()
    }

    private fun setupGroundSpinner() {
        // Spinner positions follow GroundType.values() order exactly, because saveManualTraining
        // maps the selected position back to GroundType.values()[position].
        val spinnerArray = GroundType.values().map { it.getString(this) }

        val spinnerArrayAdapter =
            ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                spinnerArray
            )

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val groundSpinner: Spinner = findViewById(R.id.manual_training_surface)
        groundSpinner.adapter = spinnerArrayAdapter
        groundSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Recolours the selected item's view each time the selection changes.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                (groundSpinner.selectedView as? TextView)?.setTextColor(
                    ContextCompat.getColor(this@AddManualTrainingActivity, R.color.colorPrimaryText)
                )
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupStrideSeekbars() {
        // Starting values make the gaits add up to about 100: four times 25 for an Icelandic
        // active horse, or three times 33 with tölt at 0 otherwise.
        for (seekbar in strideSeekbars) {
            if (AppUtils.isIcelandicActiveHorse()) {
                seekbar.progress = 25
            } else {
                seekbar.progress = 33
                // Setting tölt to 0 on every pass keeps it at zero for a non-Icelandic horse, even
                // after the loop has set it to 33.
                strideSeekbars[3].progress = 0
            }
            seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(
                    seekBar: SeekBar,
                    readProgress: Int,
                    fromUser: Boolean
                ) {
                    // Keep the sum of all gaits at or below 100 % by lowering the other seek bars
                    if (!adjustingSeekbars) {
                        adjustingSeekbars = true
                        // Each pass lowers every other bar by 1 until the sum is at most 100.
                        // Example: walk 33, trot 33, tölt 0, and canter dragged to 50 gives 116.
                        // Tölt stays at 0, because SeekBar clamps progress at its minimum, so each
                        // pass removes 2, and eight passes leave walk 25, trot 25, canter 50.
                        while (strideSeekbars[0].progress + strideSeekbars[1].progress +
                            strideSeekbars[2].progress + strideSeekbars[3].progress > 100
                        ) {
                            for (seekbar in strideSeekbars) {
                                if (seekBar.id != seekbar.id) {
                                    // Setting progress here fires this same listener for the lowered
                                    // bar, which then only updates the labels.
                                    seekbar.progress = seekbar.progress - 1
                                }
                            }
                        }
                        adjustingSeekbars = false
                    }

                    // Every label is rebuilt on every change, so that the labels of the bars
                    // lowered above show their new values too.
                    strideTextViews.forEachIndexed { i, textView ->
                        var gaitType = ""
                        when (i) {
                            0 -> gaitType = resources.getString(R.string.horse_gait_walk)
                            1 -> gaitType = resources.getString(R.string.horse_gait_trot)
                            2 -> gaitType = resources.getString(R.string.horse_gait_canter)
                            3 -> gaitType = resources.getString(R.string.horse_gait_tolt)
                        }

                        val minutesText = binding.edittextTrainingTime.text.toString()

                        // With a positive duration each label shows minutes, otherwise a
                        // percentage. Example: 40 minutes entered and trot at 25 gives
                        // Math.round(0.25 * 40) = 10 minutes.
                        val duration = if (minutesText.isNotEmpty() && Integer.valueOf(minutesText) > 0) {
                            val percentage = strideSeekbars[i].progress.toDouble() / 100.0
                            val gaitTrainingTime = Math.round(percentage * Integer.valueOf(minutesText).toDouble())

                            resources.getString(R.string.unit_minutes_short_num, gaitTrainingTime).lowercase()

                        } else {
                            // No positive total training time entered yet
                            "${strideSeekbars[i].progress}%"
                        }
                        textView.text = "$gaitType $duration"
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
    }

    private fun setupClickListeners() {
        binding.informationSharing.setOnClickListener {
            AppUtils.createConfirmDialog(
                this,
                getString(R.string.after_training_training_sharing_info_title),
                getString(R.string.after_training_training_sharing_info_text)
            ).show()
        }
        binding.btnDate.setOnClickListener { showDatePicker() }
        binding.btnTime.setOnClickListener { showTimePicker() }

        for (btn in timeBtns) {
            // A preset button writes its value into the duration field; the watcher in
            // setupNoteTextWatcher then highlights the matching button again.
            btn.setOnClickListener { selectTimeButton(btn) }
        }

        for (btn in kmBtns) {
            btn.setOnClickListener { selectKmButton(btn) }
        }

        for (btn in riderHappyBtns) {
            // The current rating is passed as oldId, so tapping the button that is already
            // selected clears the rating instead of setting it again.
            btn.setOnClickListener { updateRiderHappy(btn, riderPerformance) }
        }

        for (btn in horseHappyBtns) {
            btn.setOnClickListener { updateHorseHappy(btn, horsePerformance) }
        }

        // Opens SelectTraining and passes either the planned training id or the current type ids,
        // with the planned id taking priority; the answer comes back through trainingLauncher.
        binding.activityView.setOnClickListener {
            val intent = Intent(this, SelectTraining::class.java)

            plannedTrainingId?.let {
                intent.putExtra("CalendarId", it)
            } ?: run {
                trainingTypeIds?.let {
                    intent.putStringArrayListExtra("TrainingTypes", it)
                }
            }
            trainingLauncher.launch(intent)
        }
    }

    private fun selectTimeButton(button: Button) {
        // Only one preset button is highlighted at a time: all are cleared before the tapped one
        // is activated.
        for (old in timeBtns) {
            old.isActivated = false
            old.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText))
        }

        button.isActivated = true
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryTextWhite))

        when (button.id) {
            R.id.btn_20 -> binding.edittextTrainingTime.setText("20")
            R.id.btn_40 -> binding.edittextTrainingTime.setText("40")
            R.id.btn_60 -> binding.edittextTrainingTime.setText("60")
        }
    }

    /**
     * Works like selectTimeButton, but for the distance presets, and writes the number into the
     * distance field in the chosen unit.
     */
    private fun selectKmButton(button: Button) {
        for (old in kmBtns) {
            old.isActivated = false
            old.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText))
        }

        button.isActivated = true
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryTextWhite))

        when (button.id) {
            R.id.btn_4km -> binding.edittextTrainingLength.setText("4")
            R.id.btn_6km -> binding.edittextTrainingLength.setText("6")
            R.id.btn_8km -> binding.edittextTrainingLength.setText("8")
        }
    }

    /**
     * oldId is the rating index selected before the tap. The row is always reset first, then
     * either cleared when the tapped button equals buttons[oldId], or set to the tapped button's
     * index, 0 to 4, with its highlighted icon.
     */
    private fun updateRiderHappy(btn: View, oldId: Int?) {
        resetHappyButtons(riderHappyBtns)

        if (oldId != null && riderHappyBtns[oldId].id == btn.id) { // UNSELECT
            riderPerformance = null
            resetHappyButtons(riderHappyBtns)
        } else { // SELECT
            riderPerformance = when (btn.id) {
                R.id.answerRiderHappy0 -> {
                    selectHappyButton(riderHappyBtns, 0, R.drawable.ic_sentiment_very_dissatisfied_orange_18dp)
                    0 // return value
                }

                R.id.answerRiderHappy1 -> {
                    selectHappyButton(riderHappyBtns, 1, R.drawable.ic_sentiment_dissatisfied_orange_18dp)
                    1 // return value
                }

                R.id.answerRiderHappy2 -> {
                    selectHappyButton(riderHappyBtns, 2, R.drawable.ic_sentiment_neutral_orange_18dp)
                    2 // return value
                }

                R.id.answerRiderHappy3 -> {
                    selectHappyButton(riderHappyBtns, 3, R.drawable.ic_sentiment_satisfied_orange_18dp)
                    3 // return value
                }

                R.id.answerRiderHappy4 -> {
                    selectHappyButton(riderHappyBtns, 4, R.drawable.ic_sentiment_very_satisfied_orange_18dp)
                    4 // return value
                }
                else -> null
            }
        }
    }

    /**
     * Same select and clear rule as updateRiderHappy, but for the horse rating row and
     * horsePerformance.
     */
    private fun updateHorseHappy(btn: View, oldId: Int?) {
        resetHappyButtons(horseHappyBtns)

        if (oldId != null && horseHappyBtns[oldId].id == btn.id) { // UNSELECT
            horsePerformance = null
            resetHappyButtons(horseHappyBtns)
        } else { // SELECT
            horsePerformance = when (btn.id) {
                R.id.answerHorseHappy0 -> {
                    selectHappyButton(horseHappyBtns, 0, R.drawable.ic_sentiment_very_dissatisfied_orange_18dp)
                    0 // return value
                }

                R.id.answerHorseHappy1 -> {
                    selectHappyButton(horseHappyBtns, 1, R.drawable.ic_sentiment_dissatisfied_orange_18dp)
                    1 // return value
                }

                R.id.answerHorseHappy2 -> {
                    selectHappyButton(horseHappyBtns, 2, R.drawable.ic_sentiment_neutral_orange_18dp)
                    2 // return value
                }

                R.id.answerHorseHappy3 -> {
                    selectHappyButton(horseHappyBtns, 3, R.drawable.ic_sentiment_satisfied_orange_18dp)
                    3 // return value
                }

                R.id.answerHorseHappy4 -> {
                    selectHappyButton(horseHappyBtns, 4, R.drawable.ic_sentiment_very_satisfied_orange_18dp)
                    4 // return value
                }

                else -> null
            }
        }
    }

    /**
     * Expects exactly five buttons in rating order. Each gets 8dp padding and its unselected icon,
     * which undoes any earlier selectHappyButton.
     */
    private fun resetHappyButtons(buttons: ArrayList<ImageButton>) {
        for (button in buttons) {
            button.setPadding(AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8))
        }
        buttons[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sentiment_very_dissatisfied_accent_18dp))
        buttons[1].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sentiment_dissatisfied_accent_18dp))
        buttons[2].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sentiment_neutral_accent_18dp))
        buttons[3].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sentiment_satisfied_accent_18dp))
        buttons[4].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sentiment_very_satisfied_accent_18dp))
    }

    /**
     * Halving the padding to 4dp makes the chosen icon appear larger next to the reset ones; index
     * must match the button's position in the row.
     */
    private fun selectHappyButton(buttons: ArrayList<ImageButton>, index: Int, accentDrawable: Int) {
        buttons[index].setPadding(AppUtils.dpToPx(4), AppUtils.dpToPx(4), AppUtils.dpToPx(4), AppUtils.dpToPx(4))
        buttons[index].setImageDrawable(ContextCompat.getDrawable(this, accentDrawable))
    }

    private fun showTimePicker() {
        // The last argument asks for a 24-hour picker. Hour and minute are replaced one after
        // another, so the date and the cleared seconds stay as they were.
        TimePickerDialog(
            this,
            { _: TimePicker?, hourOfDay: Int, minute: Int ->
                dateTime = dateTime.hourOfDay().setCopy(hourOfDay)
                dateTime = dateTime.minuteOfHour().setCopy(minute)
                updateTimeDisplay(dateTime)
            },
            dateTime.hourOfDay,
            dateTime.minuteOfHour,
            true
        ).show()
    }

    private fun showDatePicker() {
        // DatePicker months run 0 to 11 and Joda months 1 to 12, which is why the month is shifted
        // by one in each direction; for example picker month 0 becomes monthOfYear 1.
        val dateDialog: DatePickerDialog = DatePickerDialog(
            this,
            { _: DatePicker?, year: Int, month: Int, day: Int ->
                dateTime = dateTime.year().setCopy(year)
                dateTime = dateTime.monthOfYear().setCopy(month + 1)
                dateTime = dateTime.dayOfMonth().setCopy(day)
                updateTimeDisplay(dateTime)
            },
            dateTime.year,
            dateTime.monthOfYear - 1,
            dateTime.dayOfMonth
        )

        // When the bundle carries a date, that date becomes the latest one the picker allows.
        intent.getBundleExtra("bundle")?.let { bundle ->
            if (bundle.getString("dateTime") != null) {
                // Uses the same parsing and hour rounding as onCreate, so the picker's upper limit
                // matches the start time the screen was opened with.
                dateDialog.datePicker.maxDate = DateTime(bundle.getString("dateTime")!!).minuteOfHour().setCopy(0).millis
            }
        }

        dateDialog.show()
    }

    private fun updateTimeDisplay(date: DateTime) {
        binding.btnDate.text = Clock.formatDate(date)
        // The time is always shown as 24-hour HH:mm; the date text comes from Clock.formatDate.
        val fmt: DateTimeFormatter = DateTimeFormat.forPattern("HH:mm")
        binding.btnTime.text = fmt.print(date)
    }

    private fun saveManualTraining() {
        // Set before validation, so that menu taps made while this runs are ignored; the else
        // branch at the end clears it when validation fails.
        saving = true

        var surface: String? = null

        val manualGround = findViewById<View>(R.id.manual_training_surface) as Spinner
        val position = manualGround.selectedItemPosition
        // Relies on the spinner having been filled from GroundType.values() in the same order; a
        // type without a saveable id leaves surface null.
        val surfaceType = GroundType.values()[position]

        if (surfaceType.hasSaveableId()) {
            surface = surfaceType.getId()
        }

        var walkTime = 0.0
        var trotTime = 0.0
        var canterTime = 0.0
        var toltTime = 0.0
        var minutes = 0.0
        var metres2: Double
        var avgSpeedKph: Double

        var confirmed = true

        // After this block, minutes holds seconds. Example: "40" gives 2400 and walk at 50 gives
        // walkTime 1200. With an empty field every gait time stays 0.
        if (binding.edittextTrainingTime.text.toString().isNotEmpty()) {
            // Get entered minutes and convert to seconds
            minutes = binding.edittextTrainingTime.text.toString().toDouble() * 60

            walkTime = (minutes * strideSeekbars[0].progress / 100)
            trotTime = (minutes * strideSeekbars[1].progress / 100)
            canterTime = (minutes * strideSeekbars[2].progress / 100)
            toltTime = (minutes * strideSeekbars[3].progress / 100)
        } else {
            // Both checks run before anything is saved, so a missing duration and a future date
            // can each show their own dialog in the same attempt.
            runOnUiThread {
                AppUtils.createConfirmDialog(
                    this,
                    getString(R.string.add_manual_training_duration_field_missing_dialog_title),
                    getString(R.string.add_manual_training_duration_field_missing_message)
                ).show()
            }
            confirmed = false
        }

        // Dates after the current moment block the save; the date picker alone does not rule them
        // out unless the bundle gave a maximum date.
        if (dateTime.isAfterNow) {
            runOnUiThread {
                AppUtils.createConfirmDialog(
                    this,
                    getString(R.string.add_manual_training_date_in_future_title),
                    getString(R.string.add_manual_training_date_in_future_message)
                ).show()
            }
            confirmed = false
        }

        metres2 = 0.0

        val enteredDistance = binding.edittextTrainingLength.text.toString()
        // A lone "." or "," is skipped, because it would not parse as a number; an empty field
        // keeps metres2 at 0.
        if (enteredDistance.isNotEmpty() && enteredDistance != "." && enteredDistance != ",") {
            val distanceLong = enteredDistance.toDouble()
            val metres = DistanceLongUnit.chosen().convertToSI(distanceLong)
            // The converted metres pass through format(4) and are parsed back, so the stored
            // distance is whatever Double that text gives.
            metres2 = metres.format(4).toDouble()
        }

        avgSpeedKph = 0.0

        val avgSpeed = binding.edittextTrainingPace.text.toString()
        if (avgSpeed.isNotEmpty()) {
            avgSpeedKph = avgSpeed.toDouble() / 60

            if (avgSpeedKph < 0.1) { // pace too low to use, derive it from distance and duration
                avgSpeedKph = metres2 / minutes
            }
        }

        // Checked once here; it only decides below whether the inline progress bar is shown.
        val hasInternet = AppUtils.hasInternet(this)

        if (confirmed) {
            runOnUiThread { loadingDialog.show() }

            val training = Training()

            val activeHorse = ActiveHorseHandler.getActiveHorse()
            var horseId = activeHorse?.id
            training.calendarItem = plannedTrainingId
            val userId = AppUtils.getCurrentUserId()

            val newTrainingId = trainingId
            // trainingId is set in onCreate, so in practice this branch depends on a signed-in
            // user id; without one, manualTraining is skipped but the remaining fields are still
            // set and saved.
            if (newTrainingId != null && userId != null) {

                val images = trainingImages
                // Only references that begin with "http" are kept, duplicates are dropped through
                // toSet, and each becomes a file-name key mapped to true.
                val downloadedImages = if (!images.isNullOrEmpty()) {
                    images.filter { it.indexOf("http") == 0 }
                        .toSet()
                        .associate { ImageUtils.getFileNameWithoutExtension(it) to true }
                        .toMutableMap()
                } else {
                    HashMap<String, Boolean>()
                }

                training.manualTraining(
                    newTrainingId,
                    dateTime.toDate(),
                    binding.edittextTrainingManual.text.toString(),
                    surface,
                    minutes,
                    metres2,
                    avgSpeedKph,
                    walkTime,
                    canterTime,
                    trotTime,
                    toltTime,
                    userId,
                    horseId,
                    calendarRecurringId,
                    downloadedImages
                )
            } else {
                // Records the missing id as a non-fatal error and lets the save continue.
                CrashReporter.recordNonFatal(Throwable("There is a Id that is null"))
            }

            training.horsePerformance =
                if (horsePerformance == null) null else horsePerformance!!
            training.riderPerformance =
                if (riderPerformance == null) null else riderPerformance!!
            // With no training type chosen, the training is saved with an empty type map instead
            // of null.
            training.trainingTypes = trainingTypesMap ?: hashMapOf()


            // Stores the id of the privacy value that TrainingPrivacy.setPrivate returns for the
            // switch state.
            training.privacy = TrainingPrivacy.setPrivate(binding.socialShareSwitch.isChecked).id

            if (userId != null) {
                postsQuery =
                    FirebaseFirestore.getInstance().collection("users")
                        .document(userId).collection("posts")

                // document() without a path only creates a reference with a new random id and
                // writes nothing; that id is stored as feedPost, and writeFeedPost is handed the
                // same training later.
                val postsRef = postsQuery?.document()

                training.feedPost = postsRef?.id
            }

            if (hasInternet) {
                runOnUiThread { binding.loadingProgress.visibility = View.VISIBLE }
            }

            // Reached only when validation passed; saving stays true from here on because the
            // activity finishes.
            saveTrainingAndFinish(training)
        } else {
            saving = false
        }
    }

    private fun saveTrainingAndFinish(training: Training) {
        AnalyticsEvent.ManuallyCreatedTrainingAdded.log()

        // If no planned training Id exists, create it here
        if (training.calendarItem == null) {
            // Without a planned training, the calendar item id is derived from the training id, so
            // every saved training ends up with a calendar item.
            val id = Training.trainingIdToCalendarItemId(training.id)
            training.calendarItem = id
        } else {
            // A planned training is being fulfilled, so its pending reminder alarm is cancelled.
            AppUtils.cancelPlannedTrainingAlarm(this, training.calendarItem!!)
        }

        val repository = TrainingRepository()
        repository.deleteTraining(training)

        // Each call builds its own TrainingSync2; one starts uploading when online and the other
        // writes the feed post for this training.
        TrainingSync2().uploadTrainingsWhenOnline()
        TrainingSync2().writeFeedPost(training)


        // Check if this activity was part of an active challenge
        if (ChallengeProgressManager.isEligibleTraining(training)) {
            ChallengeProgressManager.updateChallengeProgress(training)
        }

        // Passes the activity's dateTime, which also becomes the "startTime" result for the
        // caller.
        onTrainingSaved(training, dateTime)
    }

    private fun onTrainingSaved(training: Training, dateTime: DateTime) {
        AnalyticsEvent.trainingManuallyCreated.log()

        // Opens the summary for the new training before this screen finishes, so the user lands on
        // it after saving.
        val intent2 = TrainingSummaryActivity.newTrainingIntent(this, training.id, training.user, true, true)
        startActivity(intent2)

        // RN calendar stuff below
        val returnIntent = Intent()
        // The start time is put in the result as the ISO string that DateTime.toString() produces.
        returnIntent.putExtra("startTime", dateTime.toString())
        setResult(20455, returnIntent)

        val reactNativeHost = App.getInstance().reactNativeHost
        val reactInstanceManager = reactNativeHost.reactInstanceManager
        val reactContext = reactInstanceManager?.currentReactContext
        // Both React calls take the current React context, which is null when React Native has no
        // running context.
        reactCommunicatorModule.useCalendarFetcherService(reactContext, training.horse)
        sendTrainingToReact(training)


        // Type keys that TrainingType does not know turn into null entries in the analytics list.
        val trainingTypeAbbrs = training.trainingTypes?.keys?.map {
            TrainingType.getWithKey(it)?.eventName
        }

        val activeHorse = ActiveHorseHandler.getActiveHorse()
        val horseIsIcelandic = activeHorse?.isIcelandic == true

        // Ratings are stored as 0 to 4 and reported as 1 to 5; a missing rating stays null.
        val riderPerformance = training.riderPerformance?.plus(1)
        val horsePerformance = training.horsePerformance?.plus(1)

        // Gait durations are rounded to whole numbers, and tölt is reported as null unless the
        // active horse is Icelandic.
        SegmentAnalyticsEvent.ManualTrainingCreated.trackEvent(
            mapOf(
                "horse_id" to training.horse,
                "training_type" to trainingTypeAbbrs,
                "date" to Clock.format(training.date.toDate()),
                "duration" to training.total.time.roundToInt(),
                "distance" to training.total.distance.roundToInt(),
                "rider_performance" to riderPerformance,
                "horse_performance" to horsePerformance,
                "gait_durations" to mapOf(
                    "stand" to training.stand.time.roundToInt(),
                    "walk" to training.walk.time.roundToInt(),
                    "trot" to training.trot.time.roundToInt(),
                    "canter" to training.canter.time.roundToInt(),
                    "tolt" to if (horseIsIcelandic) training.tolt.time.roundToInt() else null
                ),
                "private_training" to (training.privacy == TrainingPrivacy.IsPrivate.id),
                "training_id" to training.id
            )
        )

        // The launch is queued on the main thread rather than run at once, so
        // checkChallengeAfterTraining starts only after this method, including finish(), has
        // returned.
        CoroutineScope(Dispatchers.Main).launch {
            checkChallengeAfterTraining(training, this@AddManualTrainingActivity)
        }

        finish()
    }

    private fun sendTrainingToReact(training: Training) {
        val params = Arguments.createMap()
        // The event carries the whole training as JSON plus its id on its own, under the name
        // "onCreateTraining".
        params.putString("training", json.encodeToString(training))
        params.putString("trainingId", training.id)

        val reactNativeHost = App.getInstance().reactNativeHost
        val reactInstanceManager = reactNativeHost.reactInstanceManager
        val reactContext = reactInstanceManager?.currentReactContext

        reactCommunicatorModule.sendEvent(reactContext, "onCreateTraining", params)
    }

    private fun bindViews() {
        // List order matters: the gait seek bars and labels are read by index 0 to 3 as walk,
        // trot, canter and tölt, and the rating rows by index 0 to 4.
        timeBtns = arrayListOf(binding.btn20, binding.btn40, binding.btn60)

        kmBtns = arrayListOf(binding.btn4km, binding.btn6km, binding.btn8km)

        strideSeekbars = arrayListOf(binding.seekbarWalk, binding.seekbarTrot, binding.seekbarCanter, binding.seekbarTolt)
        strideTextViews = arrayListOf(binding.txtViewWalk, binding.txtViewTrot, binding.txtViewCanter, binding.txtViewTolt)

        riderHappyBtns = arrayListOf(binding.answerRiderHappy0, binding.answerRiderHappy1, binding.answerRiderHappy2, binding.answerRiderHappy3, binding.answerRiderHappy4)

        horseHappyBtns = arrayListOf(binding.answerHorseHappy0, binding.answerHorseHappy1, binding.answerHorseHappy2, binding.answerHorseHappy3, binding.answerHorseHappy4)
    }

    private fun applyTrainingTypes(intent: Intent) {
        // A missing or empty list resets the type label to its placeholder and clears the planned
        // training, as the else branch shows.
        val trainingTypeIds = intent.getStringArrayListExtra("trainingTypeIds") ?: arrayListOf()
        if (trainingTypeIds.size > 0) {
            this.trainingTypeIds = trainingTypeIds
            val trainingType = TrainingType.getWithKey(trainingTypeIds.first())
            var trainingTypeString = trainingType?.getTranslated(this)

            // The label shows the first type's translated name followed by the count of the
            // others, for example three ids give " + 2" after the first name.
            if (trainingTypeIds.size > 1) {
                trainingTypeString += " + ${trainingTypeIds.size-1}"
            }

            binding.rideTypeText.text = trainingTypeString
            binding.rideTypeText.alpha = 1F

            trainingTypesMap = HashMap<String, Boolean>()

            // Unknown ids are left out of the map but still count in the label and remain in
            // trainingTypeIds.
            for (typeId in trainingTypeIds) {
                if (TrainingType.getWithKey(typeId) != null) {
                    trainingTypesMap?.put(typeId, true)
                }
            }

            // A result without "plannedTrainingId" clears any planned training set before,
            // including one taken from the bundle.
            if (intent.hasExtra("plannedTrainingId")) {
                plannedTrainingId = intent.getStringExtra("plannedTrainingId")
                binding.spinnerCalendarIcon.visibility = View.VISIBLE
            } else {
                plannedTrainingId = null
                binding.spinnerCalendarIcon.visibility = View.GONE
            }

            // loadHorse runs on the main thread with the returned horse id.
            if (intent.hasExtra("horseId")) {
                val horseId = intent.getStringExtra("horseId")
                CoroutineScope(Dispatchers.Main).launch {
                    loadHorse(horseId, this@AddManualTrainingActivity)
                }
            }

        } else {
            binding.rideTypeText.text = getString(R.string.calendar_training)
            binding.rideTypeText.alpha = 0.32F
            binding.spinnerCalendarIcon.visibility = View.GONE
            this.trainingTypeIds = null
            plannedTrainingId = null
        }
    }

    private fun setupNoteTextWatcher() {
        // Despite its name, this watches the duration field; it re-highlights the preset button
        // whose value matches the text, and clears all highlights for any other value.
        binding.edittextTrainingTime.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                for (btn in timeBtns) {
                    btn.isActivated = false
                    btn.setTextColor(ContextCompat.getColor(this@AddManualTrainingActivity, R.color.colorPrimaryText))
                }

                if (s.isEmpty()) return

                // Any value other than 20, 40 or 60 leaves all three preset buttons cleared.
                when (Integer.valueOf(s.toString())) {
                    20 -> {
                        timeBtns[0].isActivated = true
                        timeBtns[0].setTextColor(ContextCompat.getColor(this@AddManualTrainingActivity, R.color.colorPrimaryTextWhite))
                    }

                    40 -> {
                        timeBtns[1].isActivated = true
                        timeBtns[1].setTextColor(ContextCompat.getColor(this@AddManualTrainingActivity, R.color.colorPrimaryTextWhite))
                    }

                    60 -> {
                        timeBtns[2].isActivated = true
                        timeBtns[2].setTextColor(ContextCompat.getColor(this@AddManualTrainingActivity, R.color.colorPrimaryTextWhite))
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun restoreFromBundle(bundle: Bundle) {
        // Runs from onCreate once the binding exists; unlike applyTrainingTypes, it keeps earlier
        // values when a bundle key is missing, except in the type branch below.
        calendarRecurringId = bundle.getString("calendarRecurringId")

        if (bundle.getString("plannedTrainingId") != null) {
            plannedTrainingId = bundle.getString("plannedTrainingId")
            binding.spinnerCalendarIcon.visibility = View.VISIBLE
        }

        // The bundle path calls loadHorseRetry, while a result from SelectTraining calls
        // loadHorse.
        if (bundle.getString("horseId") != null) {
            val horseId = bundle.getString("horseId")
            CoroutineScope(Dispatchers.Main).launch {
                loadHorseRetry(horseId, this@AddManualTrainingActivity)
            }
        }

        if (bundle.getString("note") != null) {
            binding.edittextTrainingManual.setText(bundle.getString("note"))
        }


        // Builds the same label and type map as applyTrainingTypes, from the bundle list instead
        // of the activity result.
        val trainingTypeIds = bundle.getStringArrayList("trainingTypeIds") ?: arrayListOf()
        if (trainingTypeIds.size > 0) {
            this.trainingTypeIds = trainingTypeIds
            val trainingType = TrainingType.getWithKey(trainingTypeIds[0])
            var trainingTypeString = trainingType?.getTranslated(this)

            if (trainingTypeIds.size > 1) {
                trainingTypeString += " + ${trainingTypeIds.size - 1}"
            }

            binding.rideTypeText.text = trainingTypeString
            binding.rideTypeText.alpha = 1F

            trainingTypesMap = HashMap<String, Boolean>()

            for (typeId in trainingTypeIds) {
                if (TrainingType.getWithKey(typeId) != null) {
                    trainingTypesMap?.put(typeId, true)
                }
            }
        } else {
            // With no bundle types, the planned training id read above is cleared again and its
            // calendar icon hidden.
            binding.rideTypeText.text = getString(R.string.calendar_training)
            binding.rideTypeText.alpha = 0.32F
            binding.spinnerCalendarIcon.visibility = View.GONE
            this.trainingTypeIds = null
            plannedTrainingId = null
        }
    }

    private fun createLoadingDialog() {
        // Cannot be dismissed by the user, by back or by an outside touch; it is shown while
        // saving and dismissed in onDestroy.
        loadingDialog = Dialog(this)
        loadingDialog.setCancelable(false)
        loadingDialog.setCanceledOnTouchOutside(false)
        val layoutView: View = layoutInflater.inflate(R.layout.dialog_loading_with_text, null)
        loadingDialog.setContentView(layoutView)
    }

    private fun readImagesFromBundle(bundle: Bundle) {
        // An empty or missing list leaves trainingImages null, and the saved training then gets an
        // empty image map.
        val bundledImages = bundle.getStringArrayList("trainingImages") ?: arrayListOf()

        if (bundledImages.isNotEmpty()) {
            trainingImages = bundledImages
        }
    }
}
