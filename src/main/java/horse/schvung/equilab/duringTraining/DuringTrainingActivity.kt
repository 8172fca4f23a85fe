/*
 * Runs the live tracking screen for a ride. On creation it either reattaches to the tracker that
 * App already runs, hands an unsaved interrupted training straight to the after-training screen,
 * or starts a new TrainingTracker from the intent extras. It then acts as that tracker's listener,
 * writing time, distance, speed, GPS accuracy, gait and route updates into two pager pages (map
 * and timer), the map and the optional audio announcer. The pause, stop and discard controls edit
 * the shared TrainingManager.instance training. Finishing closes any open pause and builds the
 * after-training intent, native or React, from the intent extras with TrainingManager values as
 * fallback.
 */
package horse.schvung.equilab.duringTraining

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.hardware.display.DisplayManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import co.ceryle.segmentedbutton.SegmentedButtonGroup
import com.bumptech.glide.Glide
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog
import horse.schvung.equilab.R
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.GaitlessFlag
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.models.enums.SpeedUnit
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.reactActivities.ReactAfterTrainingActivity
import horse.schvung.equilab.tabs.TabActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.training2.TrainingManager
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.LanneTroAnnouncer
import app.lannetro.CrashReporter
import app.lannetro.DeepLinkHandler
import app.lannetro.LocationNotifier
import app.lannetro.TrailFileStore
import app.lannetro.TrainingSync2
import app.lannetro.format
import app.ui.binding.DuringTrainingBinding
import elrelio.Gait
import training.Training
import training.LatLongPoint
import training.TrainingPoint
import location.stride.LocationCustom
import training.TrainingPause
import training.map.CameraFollower
import training.map.GaitRouteRenderer
import state.ScreenVisibility
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * Receives the map through OnMapReadyCallback and tracking data through
 * TrainingTracker.TrainingListener; several listener methods move their view work onto the UI
 * thread with runOnUiThread before touching views.
 */
class DuringTrainingActivity : AppCompatActivity(), OnMapReadyCallback, TrainingTracker.TrainingListener {
    /**
     * Read once when the activity is constructed; null makes isIcelandicHorse return false and
     * makes the popup show the user's first name instead.
     */
    private val horse = ActiveHorseHandler.activeHorse
    /**
     * Incremented by onStopClicked for each tap that arrives while the stop button is not
     * clickable.
     */
    private var stopClickAttempts = 0
    /**
     * Exists only in trail mode, after loadTrail has data; while it is null, location and bearing
     * updates are dropped.
     */
    private var routeFollower: CameraFollower? = null
    private lateinit var binding: DuringTrainingBinding
    /**
     * Set only in onCreate, and only when the saved setting has audioFeedback on; toggling the
     * setting from the audio cue sheet saves it but does not create or clear this instance.
     */
    private var trackingController: LanneTroAnnouncer? = null
    /**
     * Three GPS strength boxes in index order 0..2, filled by onAccuracyChanged.
     */
    private lateinit var gpsStrengths: List<LinearLayout>
    /**
     * Stays empty in the driving view, so the ProgressBar casts in onGaitPercentages yield null
     * and no bar is written.
     */
    private val progressBars = mutableMapOf<Gait, View>()
    /**
     * Guard for startOrResumeTraining so a repeated call does not reattach while the tracking
     * service is running.
     */
    private var initialized: Boolean = false
    /**
     * Copied from AppPrefs in onCreate and switched off when the user disables tracking in the
     * live tracking prompt.
     */
    private var liveTrackingEnabled = false
    /**
     * Created on first use in updateSafetyPulse and reused afterward, so isRunning and isStarted
     * reflect one animator.
     */
    private var safetyPulseAnimator: ObjectAnimator? = null
    /**
     * Screen-side pause flag toggled by onPauseClicked and mirrored into
     * TrainingManager.instance.state.
     */
    private var isPaused: Boolean = false
    /**
     * Created in onMapReady only when there is no trail; trail mode draws through routeFollower
     * instead.
     */
    private var mapRouteRenderer: GaitRouteRenderer? = null

    /**
     * The steps in this method run in a fixed order: the binding must exist before the
     * trail-specific views change, trailId must be read before any hasTrail check, and
     * liveTrackingEnabled must be set before startOrResumeTraining reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DuringTrainingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val setting = LanneTroSetting.getSavedSetting()
        if (setting.audioFeedback)
            // The announcer gets the Icelandic flag from the active horse and the driving flag
            // from the training types in the intent or in TrainingManager.
            this.trackingController = LanneTroAnnouncer(this, this.isIcelandicHorse(), hasDrivingType())
        // Everything that depends on hasTrail uses this value: the starting pager page, the map
        // mode chosen in onMapReady and the extra text rows.
        trailId = intent.getStringExtra("trailId")
        // Left null when the extra is absent; loadTrail reads the local file only when this is
        // exactly true and otherwise downloads the trail.
        this.useDownloadedTrail = if (intent.hasExtra("useDownloadedTrail")) {
            intent.getBooleanExtra("useDownloadedTrail", false)
        } else {
            null
        }
        // In trail mode the map page shows its own time and distance rows and hides speed, the
        // locate button and the alternate map-type button.
        if (this.hasTrail()) {
            binding.duringView1.timeRow.visibility = View.VISIBLE
            binding.duringView1.speedView.visibility = View.GONE
            binding.duringView1.distanceUnitText.text = DistanceLongUnit.chosen().abbrLabel()
            binding.duringView1.distanceRow.visibility = View.VISIBLE
            binding.duringView1.locateButton.visibility = View.GONE
            binding.duringView1.mapTypeButtonAlt.visibility = View.GONE
        }
        // Box order matters: onAccuracyChanged fills boxes whose index is below the computed
        // level.
        gpsStrengths = listOf(
            findViewById(R.id.gpsStrength0),
            findViewById(R.id.gpsStrength1),
            findViewById(R.id.gpsStrength2),
        )
        // Page 0 is the map view and page 1 is the timer view; with a trail the screen opens on
        // the map, otherwise on the timer.
        val adapter = TrainingPagerAdapter()
        val pager = findViewById<View>(R.id.viewPager) as ViewPager
        pager.adapter = adapter
        pager.currentItem = if (!this.hasTrail()) 1 else 0
        // Brings the segmented control to the same starting page as the pager.
        val segmentedGroup = findViewById<View>(R.id.segmentedMapTrack) as SegmentedButtonGroup?
        segmentedGroup?.position = if (!this.hasTrail()) {
            1
        } else {
            0
        }
        // Taps on the segmented control scroll the pager, and onPageSelected below moves the
        // control back, so the two always show the same page.
        val segmentedGroup2 = findViewById<View>(R.id.segmentedMapTrack) as SegmentedButtonGroup?
        segmentedGroup2?.setOnClickedButtonListener(SegmentedButtonGroup.OnClickedButtonListener { position ->
            pager.setCurrentItem(position, true)
        })
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                val segmentedGroup =
                    findViewById<View>(R.id.segmentedMapTrack) as SegmentedButtonGroup?
                segmentedGroup?.position = position
                // Page 0 is logged as the map view being selected and any other page as the timer.
                if (position == 0) {
                    SegmentAnalyticsEvent.DuringTrainingMapViewSelected.trackEvent()
                } else {
                    SegmentAnalyticsEvent.DuringTrainingTimerSelected.trackEvent()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // A running training may already hold a distance, for example when this screen is opened
        // again; it is converted to the chosen unit so the label does not start at zero.
        val tempDistance = TrainingManager.instance.state?.tempDistance
        if (tempDistance != null && tempDistance > 0f) {
            // For example, a tempDistance of 0 skips this branch, and the label is written as 0.0
            // only when the distance fix flag is enabled.
            this.onDistanceChanged(DistanceLongUnit.chosen().convert(tempDistance.toDouble()))
        } else if (FeatureFlag.TRACKING_SCREEN_DISTANCE_FIX.enabled()) {
            // Ensure that the distance label is properly initialized with 0

            this.onDistanceChanged(0.0)
        }
        findViewById<ImageButton>(R.id.stop_button).setOnClickListener { onStopClicked() }
        findViewById<ImageButton>(R.id.pause_play_button).setOnClickListener { onPauseClicked() }
        findViewById<TextView>(R.id.disciplineText).visibility = View.GONE
        findViewById<TextView>(R.id.distance_label).text = DistanceLongUnit.chosen().abbrLabel()
        findViewById<TextView>(R.id.speed1).text = SpeedUnit.chosen().abbrLabel()
        // The optional popup shows the horse's display name, or the user's first name when there
        // is no active horse, or an empty string when neither exists.
        findViewById<TextView>(R.id.secondHorseNamePopup)?.text =
            if (horse != null) horse.nameOrNickname else DataCache.instance.userData?.firstName ?: ""
        // Used only for logging the service state here.
        val forceTrackingView =
            intent.getBooleanExtra("SensorServiceNotification", false) || App.appInstance.isTrainingTracking
        AppUtils.logServiceState("onCreate", forceTrackingView)
        // The bars are registered before tracking starts or resumes so that gait callbacks from
        // the tracker can find them.
        initProgressBars()
        liveTrackingEnabled = AppPrefs.safetyTrackingEnabled
        // Branches into resume, interrupted hand-off, or a new tracking session; in the hand-off
        // branch this activity is already finishing when the calls below run.
        startOrResumeTraining()
        // Draws the initial safety tracking state as not paused.
        updateSafetyTracking(liveTrackingEnabled, isPaused = false)
        showLanneTroIcon()
        if (liveTrackingEnabled) {
            AnalyticsEvent.trackingStartedWithLiveTracking.log()
        }
        // Used by the live tracking prompt to tell the React side that live tracking was turned
        // off.
        reactModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(this))

    }


    /**
     * Driving trainings have no gait bars, so nothing is registered and the layouts keep their
     * layout visibility.
     */
    private fun initProgressBars() {
        if (this.isDrivingTrainingView())
            return
        progressBars[Gait.WALK] = findViewById(R.id.walkBar)
        progressBars[Gait.TROT] = findViewById(R.id.trotBar)
        progressBars[Gait.CANTER] = findViewById(R.id.canterBar)
        // The tolt bar is registered for every horse, but onGaitPercentages writes it only for
        // Icelandic horses.
        progressBars[Gait.TOLT] = findViewById(R.id.toltBar)
        findViewById<LinearLayout>(R.id.walkLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.trotLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.canterLayout).visibility = View.VISIBLE
        if (this.isIcelandicHorse())
            findViewById<LinearLayout>(R.id.toltLayout).visibility = View.VISIBLE
    }

    /**
     * Runs from every onResume, so onMapReady and its setup run again after each resume; it stops
     * early when the activity is finishing or the map fragment is missing.
     */
    private fun loadMap() {
        if (this.isFinishing) return
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment ?: return
        mapFragment.getMapAsync(this)
    }

    private var map: GoogleMap? = null
    private var trailId: String? = null
    private var useDownloadedTrail: Boolean? = null

    /**
     * Loads the trail points in a new coroutine scope on the Default dispatcher, from the local
     * TrailFileStore when useDownloadedTrail is true and from a CSV download otherwise; a null
     * result draws nothing.
     */
    private fun loadTrail(trailId: String, googleMap: GoogleMap, useDownloadedTrail: Boolean?) {
        CoroutineScope(Dispatchers.Default).launch {
            val latLongs: List<LocationCustom>? = if (useDownloadedTrail == true) {
                TrailFileStore(this@DuringTrainingActivity).loadLocations(trailId)
            } else {
                TrainingSync2().downloadTrailCsv(trailId) as List<LocationCustom>?
            }
            if (latLongs != null) {
                // The CameraFollower touches the map and the follow button, so it is built and
                // draws on the UI thread.
                this@DuringTrainingActivity.runOnUiThread {
                    routeFollower =
                        CameraFollower(
                            this@DuringTrainingActivity,
                            googleMap,
                            binding.duringView1.followButton
                        )
                    routeFollower?.drawTrack(latLongs)
                }
            }

        }
    }

    private var reactModule: ReactCommunicator.ReactCommunicatorModule? = null

    /**
     * Holds the polling job started for new trainings when the interrupted-notification flag is
     * on; finishTraining stops it.
     */
    private var notificationJob: Job? = null

    /**
     * Load new training or resume existing training (service running)
     * Should be only called once
     */
    private fun startOrResumeTraining() {
        // Returns early only when a previous call already ran and the service is tracking; in
        // every other case the method runs again.
        if (initialized && App.appInstance.isTrainingTracking) {
            return
        }
        initialized = true

        // A running tracking service means this is a resume: the activity only subscribes to the
        // existing handler.
        val hasActiveTraining = App.appInstance.isTrainingTracking
        // A training that TrainingManager still holds as unsaved, with no tracker running, is
        // treated as interrupted and sent straight to the after-training screen.
        val hasInterruptedTraining = TrainingManager.instance.phase.isNotSaved() && !hasActiveTraining
        if (hasActiveTraining) {
            App.appInstance.trackTrainingHandler?.addListener(this)
        } else if (hasInterruptedTraining) {
            val calendarRecurringId: String? =
                if (intent.hasExtra("calendarRecurringId")) intent.getStringExtra("calendarRecurringId") else null
            val trailId: String? =
                if (intent.hasExtra("trailId")) intent.getStringExtra("trailId") else null
            val images: ArrayList<String>? =
                if (intent.hasExtra("TrainingImages")) intent.getStringArrayListExtra("TrainingImages") else ArrayList()
            // The interrupted branch assumes TrainingManager holds a training id; a null id throws
            // here.
            val trainingId = TrainingManager.instance.trainingId!!
            var nextIntent = AfterTrainingActivity.createIntent(
                this@DuringTrainingActivity,
                trainingId,
                interrupted = true,
                newTraining = true,
                calendarRecurringId = calendarRecurringId,
                trailId = trailId,
                trainingImages = images
            )
            // The React after-training screen replaces the native one when the refactor flag or
            // the experimental preference is on.
            if (FeatureFlag.AFTER_TRAINING_REFACTOR.enabled() || AppPrefs.experimentalAfterTraining) {
                nextIntent = ReactAfterTrainingActivity.createIntent(
                    this@DuringTrainingActivity,
                    trainingId,
                    didEnd = true,
                    trailId = trailId,
                    calendarRecurringId = calendarRecurringId,
                    trainingImages = images
                )
            }
            // No transition animation, so the hand-off from this screen is not shown.
            nextIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            startActivity(nextIntent)

            // Finishing removes this screen from the back stack, so back from the after-training
            // screen does not return here.
            finish()
        } else {
            // New training: every extra is optional and is passed on as null when missing.
            val extras = intent.extras
            val chosenCalendarItemId = extras?.getString("CalendarId")
            val chosenHorseId = extras?.getString("ChosenHorse")
            val noteWriten = extras?.getString("NoteWriten")
            val calendarRecurringId = extras?.getString("calendarRecurringId")
            // Stored as an empty list when the extra is missing or null, never as null.
            val trainingImages =
                if (intent.hasExtra("TrainingImages"))
                    intent.getStringArrayListExtra("TrainingImages")
                        ?: ArrayList() else ArrayList()

            AppPrefs.trainingImages = trainingImages
            // A shared live tracking id is created only when none is stored yet, so a restart with
            // an existing id skips building another safety link.
            if (liveTrackingEnabled && AppPrefs.sharedLiveTrackingTrainingId == null) {
                val sharedTraining = Training.newId()
                val userId = AppUtils.getCurrentUserId()
                val deepLinkHandler = DeepLinkHandler(this)

                if (userId != null) {
                    // Builds a safety link for the new id; without a signed-in user id no link is
                    // built, but the id is still stored below.
                    deepLinkHandler.buildSafetyLink(sharedTraining, userId) { link ->
                        if (link != null) {
                            // The prompt appears only when the user has no accepted friends, the
                            // activity is still alive and no stop dialog is showing.
                            TrainingSync2().fetchAcceptedFriendsList(completion = { friends ->
                                val autoDialog = stopDialog
                                val showDialog = autoDialog?.isShowing?.not() ?: true
                                if (friends.isEmpty() && showDialog && !isFinishing && !isDestroyed) {
                                    runOnUiThread {
                                        showLiveTrackingPrompt(link)
                                    }
                                }
                            })
                        }

                    }
                }
                // Stored right away rather than in the async callback, so a later call sees the id
                // even before the link exists.
                AppPrefs.sharedLiveTrackingTrainingId = sharedTraining
            }

            // Starts a new tracker with the intent values; the listener is attached right after so
            // callbacks reach this screen.
            val trackingHandler = TrainingTracker()
            trackingHandler.startTracking(
                chosenHorseId,
                getTrainingTypes(),
                chosenCalendarItemId,
                liveTrackingEnabled,
                noteWriten,
                calendarRecurringId,
                trailId,
                this@DuringTrainingActivity
            )
            // Clears Glide's in-memory image cache once when tracking starts.
            Glide.get(this@DuringTrainingActivity).clearMemory()
            trackingHandler.addListener(this)
            if (FeatureFlag.INTERRUPTED_TRAINING_NOTIFICATION.enabled()) {
                notificationJob = LocationNotifier.startPolling(lifecycleScope, 10, 5)
            }
        }
    }

    /**
     * Non-cancelable prompt offering to share the live tracking web link or to switch live
     * tracking off; it closes itself after 10000 ms when the user does nothing.
     */
    private fun showLiveTrackingPrompt(link: String) {
        val alert = AlertDialog.Builder(this)
            .setTitle(getString(R.string.live_tracking_no_safety_contacts_title))
            .setMessage(getString(R.string.live_tracking_no_safety_contacts_description))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.live_tracking_share_web_link)
            ) { dialog, _ ->
                // Share the web link

                DeepLinkHandler(this).shareLiveTrackingLink(link) {
                    // The dialog closes only once the share call completes its callback.
                    dialog.dismiss()
                }
            }
            .setNegativeButton(getString(R.string.live_tracking_disable_tracking)) { dialog, _ ->
                liveTrackingEnabled = false
                // Disabling updates the local flag, the safety view and the React module together
                // so all three agree.
                updateSafetyTracking(isActive = false, isPaused = false)
                reactModule?.setLiveTracking(false)
                SegmentAnalyticsEvent.SafetyTrackingDisabled.trackEvent()
                dialog.dismiss()
            }
            .create()

        val handler = Handler(Looper.getMainLooper())
        // Dismiss the dialog after 10 seconds if it's still showing
        handler.postDelayed({
            // The auto-dismiss skips dialogs already closed or windows already gone, so dismissing
            // after the user acted does nothing.
            if (alert.isShowing && !isFinishing && alert.window != null) {
                alert.dismiss()
            }
        }, 10000)
        alert.show()
        alert.getButton(AlertDialog.BUTTON_NEUTRAL)
            .setTextColor(ContextCompat.getColor(this, R.color.grayColorSettings))
    }

    /**
     * On back pressed/Hard stop Training
     */
    private fun showStopDialog() {
        // Confirmation shown for the stop button and the back button; confirming runs
        // finishTraining, cancelling just closes it.
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.during_training_dialog_title_stopping_training)
            .setMessage(R.string.during_training_dialog_text_stopping_training)
            .setPositiveButton(
                getString(R.string.during_training_finish_ride)
            ) { dialog, _ ->
                finishTraining()
            }
            .setNegativeButton(getString(R.string.general_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
        // Kept in a field so the live tracking prompt and onDestroy can check whether it is
        // showing.
        this.stopDialog = builder.create()
        val handler = Handler(Looper.getMainLooper())
        builder.setPositiveButton(getString(R.string.during_training_finish_ride)) { dialog, _ ->
            finishTraining()
        }.setNegativeButton(getString(R.string.general_cancel)) { dialog, _ ->
            stopDialog?.dismiss()
        }
        // Closes the dialog after 8000 ms if it is still open and the activity is not finishing.
        val dismissCheck = Runnable {
            val dialog = this@DuringTrainingActivity.stopDialog
            if (dialog?.isShowing == true && !this@DuringTrainingActivity.isFinishing && this@DuringTrainingActivity.stopDialog?.window != null) {
                this@DuringTrainingActivity.stopDialog?.dismiss()
            }
        }
        handler.postDelayed(dismissCheck, 8000)

        try {
            this.stopDialog?.show()
        } catch (e: Exception) {

        }

        // Closing the dialog in any way re-enables the stop button that onStopClicked disabled and
        // drops the pending auto-dismiss.
        stopDialog?.setOnDismissListener {
            findViewById<ImageButton>(R.id.stop_button).isClickable = true
            handler.removeCallbacksAndMessages(null)
        }

    }

    private var stopDialog: AlertDialog? = null

    // ===== Map Stuff (tracking-relevant) =====

    override fun onMapReady(googleMap: GoogleMap) {
        // Kept so the map-type toggles and moveToLastLocation can reach the map.
        this.map = googleMap

        // Trail mode draws the stored trail and uses the main map-type button; otherwise a live
        // gait route is drawn and the alternate button and the locate button are wired.
        if (this.hasTrail()) {
            this.trailId?.let {
                loadTrail(it, googleMap, useDownloadedTrail)
            }
            binding.duringView1.mapTypeButton.setOnClickListener {
                // Each tap flips between normal and hybrid, and any type other than normal goes
                // back to normal.
                if (this.map?.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    this.map?.mapType = GoogleMap.MAP_TYPE_HYBRID
                    binding.duringView1.mapTypeButton.setImageResource(R.drawable.map)
                } else {
                    this.map?.mapType = GoogleMap.MAP_TYPE_NORMAL
                    binding.duringView1.mapTypeButton.setImageResource(R.drawable.earth)
                }
            }
        } else {
            // Driving views pass the renderer a list holding only the driving gaitless id; other
            // views pass null.
            val allowedGaits = if (isDrivingTrainingView()) {
                listOf(GaitlessFlag.IsDrivingTraining.getId())
            } else {
                null
            }
            this.mapRouteRenderer = GaitRouteRenderer(map, allowedGaits)
            binding.duringView1.mapTypeButtonAlt.setOnClickListener {
                if (this.map?.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    this.map?.mapType = GoogleMap.MAP_TYPE_HYBRID
                    binding.duringView1.mapTypeButtonAlt.setImageResource(R.drawable.map)
                } else {
                    this.map?.mapType = GoogleMap.MAP_TYPE_NORMAL
                    binding.duringView1.mapTypeButtonAlt.setImageResource(R.drawable.earth)
                }
            }
            binding.duringView1.locateButton.setOnClickListener {
                this.moveToLastLocation()
            }
        }

        // The built-in my-location button is off; the screen's own locate button calls
        // moveToLastLocation instead.
        googleMap.uiSettings.isMyLocationButtonEnabled = false

        // The blue location dot is enabled only when both fine and coarse location are granted.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            googleMap.isMyLocationEnabled = true
        }

        // Centers the camera on the last known position as soon as the map is ready.
        moveToLastLocation()
    }

    /**
     * Moves the camera to the last known fix of the best enabled provider at zoom 18; with no
     * provider or no fix the camera stays where it is.
     */
    private fun moveToLastLocation() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val criteria = Criteria()

        // Permission is requested only when neither location permission is granted; either one
        // alone lets the method go on.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 15 ties this request to onRequestPermissionsResult, which calls this
            // method again after a grant.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                15
            )
            return
        }

        val provider = locationManager.getBestProvider(criteria, true)
        if (provider != null) {
            val location = locationManager.getLastKnownLocation(provider)
            if (location != null) {
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(location.latitude, location.longitude),
                        18f
                    )
                )
            }
        }
    }

    // ===== Callbacks from TrainingTracker.TrainingListener (drive tracking UI) =====

    override fun onLocationUpdate(location: Location) {
        // Only the trail follower uses raw locations; without a trail the update is dropped.
        routeFollower?.onLocationUpdate(location)
    }

    /**
     * Percentages are truncated to whole numbers for the bars, so 42.9 shows as 42.
     */
    override fun onGaitPercentages(walk: Float, trot: Float, canter: Float, tolt: Float) {
        runOnUiThread {
            (progressBars[Gait.WALK] as ProgressBar?)?.progress = walk.toInt()
            (progressBars[Gait.TROT] as ProgressBar?)?.progress = trot.toInt()
            (progressBars[Gait.CANTER] as ProgressBar?)?.progress = canter.toInt()
            if (isIcelandicHorse()) (progressBars[Gait.TOLT] as ProgressBar?)?.progress =
                tolt.toInt()

        }
    }

    /**
     * Fades the safety icon between alpha 0.25 and 1 over 800 ms, reversing forever. Pausing stops
     * a running pulse and leaves the icon opaque; resuming starts it only if it is not already
     * started, and every other combination changes nothing, so repeated calls do not restart it.
     */
    private fun updateSafetyPulse(isPaused: Boolean) {
        if (safetyPulseAnimator == null) {
            safetyPulseAnimator = ObjectAnimator.ofFloat(
                findViewById<ImageView>(R.id.during_safety_tracking_icon),
                "alpha",
                0.25f,  // start mostly transparent
                1f      // fully opaque
            ).apply {
                duration = 800
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                interpolator = LinearInterpolator()
            }
        }

        if (isPaused && safetyPulseAnimator?.isRunning == true) {
            safetyPulseAnimator?.cancel()
            // Keep the icon fully opaque once the pulse stops
            findViewById<ImageView>(R.id.during_safety_tracking_icon).alpha = 1f
        } else if (!isPaused && safetyPulseAnimator?.isStarted == false) {
            safetyPulseAnimator?.start()
        }
    }

    /**
     * Turn durations go only to the announcer; nothing on screen shows them.
     */
    override fun onTurnDurations(left: Double, right: Double) {
        trackingController?.setTurns(left, right)
    }

    /**
     * Durations are passed to the announcer and then written as minute strings; the tolt value is
     * shown only for Icelandic horses.
     */
    override fun onGaitDurations(
        walk: Double,
        trot: Double,
        canter: Double,
        tolt: Double
    ) {
        trackingController?.setGaitDurations(walk, trot, canter, tolt)
        findViewById<TextView>(R.id.walkValue)?.text = AppUtils.formatMinutes(walk)
        findViewById<TextView>(R.id.trotValue)?.text = AppUtils.formatMinutes(trot)
        findViewById<TextView>(R.id.canterValue)?.text = AppUtils.formatMinutes(canter)
        if (isIcelandicHorse()) findViewById<TextView>(R.id.toltValue)?.text =
            AppUtils.formatMinutes(tolt)
    }

    /**
     * Redraws the live gait route and refits the camera; it does nothing while the screen is off,
     * in trail mode, or before the map has created the renderer.
     */
    private fun updateRouteMap(
        trainingPoints: List<TrainingPoint>,
        latLongs: List<LatLongPoint>
    ) {
        if (!isScreenOn()) return
        if (mapRouteRenderer != null && this.trailId == null) {
            mapRouteRenderer?.drawRoute(latLongs, trainingPoints)

            // On API 30 and above the activity's own display is used; older versions fall back to
            // the window manager's default display.
            val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.display
            } else {
                this.windowManager.defaultDisplay
            }
            if (display != null) {
                mapRouteRenderer?.fitBoundsToScreen(display, this)
            }
        }
    }

    override fun onTrainingPoints(
        trainingPoints: List<TrainingPoint>,
        latLongs: List<LatLongPoint>
    ) {
        // Route updates touch the map, which must be used on the UI thread.
        runOnUiThread {
            updateRouteMap(trainingPoints, latLongs)
        }

    }

    override fun onTrainingSaved(training: Training) {}


    // ===== Misc overrides / lifecycle / menu =====

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_is_training, menu)
        return true
    }

    /**
     * Closes an open stop dialog before the window goes away, and detaches from the tracker only
     * while tracking is active.
     */
    override fun onDestroy() {
        if (stopDialog?.isShowing == true) stopDialog?.dismiss()
        if (App.appInstance.isTrainingTracking) {
            App.appInstance.trackTrainingHandler?.removeListener(this)
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        // Together with onResume this keeps the shared visibility flag true only while the screen
        // is in the foreground.
        ScreenVisibility.getInstance().value = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, matching the single fine-location permission that
        // moveToLastLocation asks for.
        if (requestCode == 15) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                moveToLastLocation()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The service state is logged 2000 ms after resuming.
        Handler(Looper.getMainLooper()).postDelayed({
            AppUtils.logServiceState("onResume", true)
        }, 2000)

        // Requests the map on every resume, which runs onMapReady again.
        loadMap()

        // Ends the startup trace, naming this screen as the endpoint.
        CrashReporter.startupTrace.putAttribute("endpoint", "DuringTraining")
        CrashReporter.startupTrace.stop()

        ScreenTrackingType.DuringTrainingScreen.setCurrentScreen(this)
        SegmentAnalyticsScreen.Tracking.trackScreen()
        ScreenVisibility.getInstance().value = true
    }

    /**
     * Back never leaves the screen directly; it asks for confirmation via the stop dialog.
     */
    override fun onBackPressed() {
        showStopDialog()
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}

    /**
     * A cancelled or discarded tracking session returns to the tab screen and closes this one.
     */
    override fun onTrackingCancelled() {
        val intent = Intent(this, TabActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Receives distance in the chosen long unit, the same conversion onCreate uses for its initial
     * value. A missing resource during a view change is reported as non-fatal instead of crashing.
     */
    override fun onDistanceChanged(activeDistance: Double) {
        trackingController?.addDistance(activeDistance)
        try {
            findViewById<TextView>(R.id.active_distance).text =
                activeDistance.format(1)
            if (this.hasTrail()) {
                binding.duringView1.activeDistanceText.text =
                    activeDistance.format(1)
            }
        } catch (e: Resources.NotFoundException) {
            CrashReporter.recordNonFatal(Throwable("Failed to update displayed distance"))
        }
    }

    /**
     * Speed is written before the announcer is updated, so an exception while writing the label
     * skips the announcer for that tick.
     */
    override fun onSpeedChanged(speed: Double) {
        try {
            findViewById<TextView>(R.id.active_speed).text =
                speed.format(1)
            trackingController?.updateSpeed(speed)
        } catch (e: Resources.NotFoundException) {
            CrashReporter.recordNonFatal(Exception("Tried to set MPM while changing view"))
        }
    }

    /**
     * Maps accuracy to a level of 0 to 3 and fills the first level boxes. For example 20 gives
     * level 2, filling boxes 0 and 1 and leaving box 2 empty; below 11 fills all three and 80 or
     * more empties all.
     */
    override fun onAccuracyChanged(acc: Double) {
        try {
            val level = when {
                acc < 11 -> 3
                acc < 25 -> 2
                acc < 80 -> 1
                else -> 0
            }
            gpsStrengths.forEachIndexed { i, f ->
                f.background = if (level > i) ContextCompat.getDrawable(this, R.drawable.performance_filledbox_white)
                else ContextCompat.getDrawable(this, R.drawable.performance_emptybox_white)
            }
        } catch (e: Resources.NotFoundException) {
            CrashReporter.recordNonFatal(Exception("Tried to set MPM while changing view"))
        }
    }

    /**
     * Splits the seconds in training into minutes and seconds and pads each below 10 with a zero;
     * 125 gives 2 and 5, shown as "02:05", and 6000 gives "100:00".
     */
    override fun onTimeTick(timePassed: Int, timeInTraining: Int) {
        val minutes = timeInTraining / 60
        val seconds = timeInTraining % 60
        // The announcer receives the numeric minutes and seconds on every tick, before the view
        // update is posted.
        trackingController?.onPhaseChanged(minutes, seconds)
        val min = if (minutes < 10) "0$minutes" else "$minutes"
        val sec = if (seconds < 10) "0$seconds" else "$seconds"
        runOnUiThread { updateTimeTexts(min, sec) }
    }

    override fun onMotionValue(value: Double) {
        // The motion value becomes the trail follower's bearing; nothing happens without a trail.
        routeFollower?.bearing = value
    }

    /**
     * Re-enables the stop button before closing, in case a stop dialog had disabled it.
     */
    override fun onTrackingFinished() {
        findViewById<ImageButton>(R.id.stop_button)?.isClickable = true
        finish()
    }

    // ===== UI helpers (progress/timers) =====


    private fun updateTimeTexts(min: String, sec: String) {
        try {
            (findViewById<TextView>(R.id.valueTimeTotal))?.text = "$min:$sec"
            if (this.hasTrail()) {
                binding.duringView1.timeTotalText.text = "$min:$sec"
            }
        } catch (e: Resources.NotFoundException) {
            CrashReporter.recordNonFatal(Exception("Tried to set Time while changing view"))
        }
    }

    // ===== Derived settings / getters =====

    fun hasDrivingType(): Boolean {
        val types = this.getTrainingTypes() ?: return false
        return types.keys.isNotEmpty() && types.keys.any {
            it == TrainingType.Driving.id || it == TrainingType.Lungeing.id || it == TrainingType.LongReining.id || it == TrainingType.Groundwork.id
        }
    }

    private fun hasTrail(): Boolean {
        return this.trailId != null
    }

    /**
     * No active horse counts as not Icelandic, which hides the tolt layout and skips tolt updates.
     */
    private fun isIcelandicHorse(): Boolean {
        val h = horse ?: return false
        return h.isIcelandic
    }

    /**
     * The driving view is decided only by the training types, not by the horse.
     */
    private fun isDrivingTrainingView(): Boolean {
        return hasDrivingType()
    }

    /**
     * Intent extras take precedence; otherwise the types of the training TrainingManager currently
     * holds are used, and null is returned when neither exists. For example, a resume without the
     * extra gets the running training's types.
     */
    private fun getTrainingTypes(): HashMap<String, Boolean>? {
        val hasIntentTypes = intent?.extras?.containsKey("TrainingTypes") == true
        val activeId = TrainingManager.instance.trainingId
        val isInterrupted: Boolean = activeId != null &&
                TrainingManager.instance.training?.trainingTypes != null
        val current =
            if (isInterrupted) TrainingManager.instance.training?.trainingTypes else null
        val types = when {
            hasIntentTypes -> intent?.extras?.getSerializable("TrainingTypes") as HashMap<String, Boolean>
            current != null -> current
            else -> null
        }
        return types
    }

    // ===== Platform / utilities =====


    private fun isScreenOn(): Boolean {
        // Treats the screen as on when any display reports a state other than off.
        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        if (dm.displays.any { it.state != Display.STATE_OFF }) {
            return true
        }
        // With no displays at all it records a non-fatal and assumes the screen is on, so drawing
        // continues.
        if (dm.displays.isEmpty()) {
            CrashReporter.recordNonFatal(Throwable("No screen found"))
            return true
        }
        return false
    }

    // ===== Audio cue toggle =====

    private fun showLanneTroIcon() {
        // The audio cue button is shown and wired only when the audio cues flag is on.
        if (!FeatureFlag.AUDIO_CUES.enabled()) return
        val frame = findViewById<ImageView>(R.id.audio_cue_view)
        frame.visibility = View.VISIBLE
        frame.setOnClickListener {
            showLanneTroDialog(this, it)
        }
    }

    /**
     * Serves two views that already exist in the activity layout instead of inflating pages.
     */
    private inner class TrainingPagerAdapter : PagerAdapter() {
        override fun getCount(): Int = 2

        /**
         * Position 0 returns the map view and 1 the timer view; the count is 2, so other positions
         * are not requested.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layoutId = when (position) {
                0 -> R.id.during_view1
                1 -> R.id.during_view2
                else -> 0
            }
            val layout = findViewById<View>(layoutId)
            return layout
        }

        /**
         * Pages match by identity because instantiateItem returns the view itself as the page key.
         */
        override fun isViewFromObject(arg0: View, arg1: Any): Boolean {
            return arg0 === arg1
        }
    }

    companion object {
        /**
         * Only non-null arguments become extras, which lets this activity's hasExtra checks tell a
         * missing value from a given one; the notification flag is always written.
         */
        fun createIntent(
            context: Context,
            trainingTypes: HashMap<String, Boolean>? = null,
            calendarId: String? = null,
            chosenHorse: String? = null,
            fromSensorServiceNotification: Boolean = false,
            noteWriten: String? = null,
            calendarRecurringId: String? = null,
            trainingImages: ArrayList<String>? = null,
            trailId: String? = null,
            useDownloadedTrail: Boolean? = null,
        ): Intent {
            val intent = Intent(context, DuringTrainingActivity::class.java)
            trainingTypes?.let { intent.putExtra("TrainingTypes", it) }
            calendarId?.let { intent.putExtra("CalendarId", it) }
            chosenHorse?.let { intent.putExtra("ChosenHorse", it) }
            noteWriten?.let { intent.putExtra("NoteWriten", it) }
            calendarRecurringId?.let { intent.putExtra("calendarRecurringId", it) }
            trainingImages?.let { intent.putExtra("TrainingImages", it) }
            trailId?.let { intent.putExtra("trailId", it) }
            useDownloadedTrail?.let { intent.putExtra("useDownloadedTrail", it) }
            intent.putExtra("SensorServiceNotification", fromSensorServiceNotification)
            return intent
        }

        /**
         * Shows either the disable row or the enable row according to the saved audio setting; a
         * tap saves the flipped setting and closes the sheet, and only disabling is logged.
         */
        private fun showLanneTroDialog(
            activity: DuringTrainingActivity,
            cueButton: View
        ) {

            val bottomSheet = BottomSheetDialog(activity, R.style.BottomSheetDialogTheme)
            val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_audio_cue, null)
            bottomSheet.setContentView(sheetView)
            val enableRow = bottomSheet.findViewById<LinearLayout>(R.id.enable_row)
            val disableRow = bottomSheet.findViewById<LinearLayout>(R.id.disable_row)
            val lanneTroSetting = LanneTroSetting.getSavedSetting()
            val isLanneTroEnabled = lanneTroSetting.audioFeedback
            disableRow?.visibility = if (isLanneTroEnabled) View.VISIBLE else View.GONE
            enableRow?.visibility = if (isLanneTroEnabled) View.GONE else View.VISIBLE
            disableRow?.setOnClickListener {
                AnalyticsEvent.LanneTroDisabledWhileRiding.log()
                lanneTroSetting.audioFeedback = false
                lanneTroSetting.save()
                bottomSheet.dismiss()
            }
            enableRow?.setOnClickListener {
                lanneTroSetting.audioFeedback = true
                lanneTroSetting.save()
                bottomSheet.dismiss()
            }
            bottomSheet.show()
        }
    }


    /**
     * The safety container is made visible on every call. With the screen off the pulse is
     * cancelled, the icon made opaque and nothing else changes.
     */
    fun updateSafetyTracking(isActive: Boolean, isPaused: Boolean) {
        findViewById<LinearLayout>(R.id.safety_tracking_view).visibility = View.VISIBLE
        if (!isScreenOn()) {
            // Stop pulse
            safetyPulseAnimator?.cancel()

            // Set steady ON alpha
            findViewById<ImageView>(R.id.during_safety_tracking_icon).alpha = 1f
            return
        }

        // The icon depends only on whether live tracking is active.
        val icon = if (!isActive) {
            R.drawable.ic_safety_tracking_off
        } else {
            R.drawable.ic_safety_tracking_white
        }
        // Inactive shows the inactive text, active and paused shows the active text, and active
        // while moving shows the connecting text.
        val text = if (!isActive) {
            R.string.live_tracking_inactive_tracking
        } else if (isPaused && isActive) {
            R.string.live_tracking_active_tracking
        } else {
            R.string.live_tracking_connecting
        }

        // The pulse is driven only while active; an inactive icon is dimmed to 0.7 alpha instead.
        if (isActive) {
            updateSafetyPulse(isPaused)
        }

        if (!isActive) findViewById<ImageView>(R.id.during_safety_tracking_icon).alpha = 0.7f
        findViewById<TextView>(R.id.during_safety_tracking_text).text = getString(text)
        findViewById<ImageView>(R.id.during_safety_tracking_icon).setImageDrawable(
            getDrawable(
                icon
            )
        )
    }

    /**
     * Disabling the stop button blocks repeated taps until a dialog's outcome re-enables it.
     */
    private fun onStopClicked() {
        val stopButton = findViewById<ImageButton>(R.id.stop_button)
        if (stopButton?.isClickable == false) {
            stopClickAttempts++
            return
        }
        stopButton?.isClickable = false
        val handler = App.appInstance.trackTrainingHandler
        // Without a tracking handler there is nothing to stop, so the button is re-enabled and the
        // tap is only reported.
        if (handler == null) {
            CrashReporter.recordNonFatal(Throwable("Trackinghandler is null when it shouldnt, was error message before"))
            stopButton?.isClickable = true
            return
        }
        // When the handler offers a discard dialog, that dialog replaces the stop confirmation and
        // the button is re-enabled right away; otherwise the stop dialog's dismiss listener
        // re-enables it.
        val discardDialog = handler.buildDiscardDialog()
        if (discardDialog != null) {
            showDiscardDialog(discardDialog.title, discardDialog.text)
            stopButton?.isClickable = true
        } else {
            showStopDialog()
        }


    }

    /**
     * Continue only logs and closes; discard logs the training's total time in seconds (0.0
     * without a training), ends live tracking when that setting is on, releases the handler's
     * resources and discards the training.
     */
    private fun showDiscardDialog(title: String, text: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(text)
            .setPositiveButton(getString(R.string.general_continue)) { dialog, _ ->
                AnalyticsEvent.trackingManuallyContinued.log()
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.during_training_dialog_neg_discard_training)) { dialog, _ ->
                AnalyticsEvent.trackingDiscarded.log()
                val params = Bundle()
                params.putDouble(
                    "trainingTimeSeconds",
                    TrainingManager.instance.training?.total?.time ?: 0.0
                )
                AnalyticsEvent.discardedDuringTraining.log(params)
                if (AppUtils.isSettingEnabled()) {
                    LiveTrackingUtilFS.finishLiveTracking()
                }
                dialog.dismiss()
                App.appInstance.trackTrainingHandler?.releaseResources()
                TrainingManager.instance.discardTraining()

            }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Pausing asks for confirmation in a bottom sheet, while resuming happens on the first tap.
     */
    private fun onPauseClicked() {
        val pausePlayButton = findViewById<ImageButton>(R.id.pause_play_button)
        if (!isPaused) {
            val bottomSheet = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)
            val sheetView = layoutInflater.inflate(R.layout.bottom_sheet_resume_training, null)
            bottomSheet.setContentView(sheetView)

            val resumeRow = sheetView.findViewById<LinearLayout>(R.id.pause_row)
            resumeRow.setOnClickListener {
                // Confirming switches the button to the play icon and records a pause that starts
                // now and has no end yet.
                pausePlayButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_white))
                isPaused = true
                trackingController?.announcePaused()
                TrainingManager.instance.state?.isPaused = true
                // The start time is in epoch seconds: 1,700,000,000,500 ms becomes
                // 1,700,000,000.5.
                TrainingManager.instance.training?.pauses?.add(
                    TrainingPause(
                        Date().time / 1000.0,
                        null
                    )
                )
                // Live tracking followers see the ride as paused, and the stopped-moving flag is
                // cleared.
                if (AppUtils.isSettingEnabled()) {
                    LiveTrackingUtilFS.setPaused(true)
                    LiveTrackingUtilFS.setStoppedMoving(false)
                }
                bottomSheet.dismiss()
            }

            bottomSheet.show()
        } else {
            pausePlayButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_white))
            isPaused = false
            trackingController?.announceResumed()
            TrainingManager.instance.state?.isPaused = false
            // Resuming closes the most recent pause with the current time in epoch seconds.
            TrainingManager.instance.training?.pauses?.last()?.endedAt = Date().time / 1000.0
            if (AppUtils.isSettingEnabled()) {
                LiveTrackingUtilFS.setPaused(false)
            }
        }
    }

    /**
     * Closes an open pause, detaches from the tracker, stops notification polling, builds the
     * after-training intent and starts it before this screen closes.
     */
    private fun finishTraining() {
        val pauses = TrainingManager.instance.training?.pauses ?: ArrayList()
        // Only a trailing pause without an end is closed, so a ride finished while paused still
        // records where that pause ended.
        if (pauses.size > 0 && pauses.last().endedAt == null) {
            pauses.last().endedAt = Date().time / 1000.0
        }
        App.appInstance.trackTrainingHandler?.removeListener(this)
        if (FeatureFlag.INTERRUPTED_TRAINING_NOTIFICATION.enabled()) {
            LocationNotifier.stopPolling(notificationJob)
        }
        // The calendar item and note come from the intent when present and otherwise from the
        // training held by TrainingManager.
        val calendarId = if (intent.hasExtra("CalendarId")) intent.getStringExtra("CalendarId")
        else TrainingManager.instance.training?.calendarItem
        val noteText = if (intent.hasExtra("NoteWriten")) intent.getStringExtra("NoteWriten")
        else TrainingManager.instance.training?.writtenText
        val calendarRecId: String? =
            if (intent.hasExtra("calendarRecurringId")) intent.getStringExtra("calendarRecurringId") else null
        val trailId: String? =
            if (intent.hasExtra("trailId")) intent.getStringExtra("trailId") else null
        val images: ArrayList<String>? =
            if (intent.hasExtra("TrainingImages")) intent.getStringArrayListExtra("TrainingImages") else ArrayList()
        // Finishing requires a training id in TrainingManager; a null id throws here.
        val trainingId = TrainingManager.instance.trainingId!!

        var nextIntent = AfterTrainingActivity.createIntent(
            this@DuringTrainingActivity,
            trainingId,
            newTraining = true,
            trainingTypes = getTrainingTypes(),
            calendarId = calendarId,
            noteWritten = noteText,
            calendarRecurringId = calendarRecId,
            trailId = trailId,
            trainingImages = images
        )
        // The React after-training screen replaces the native one under the same flag and
        // preference as the interrupted path.
        if (FeatureFlag.AFTER_TRAINING_REFACTOR.enabled() || AppPrefs.experimentalAfterTraining) {
            nextIntent = ReactAfterTrainingActivity.createIntent(
                this@DuringTrainingActivity,
                TrainingManager.instance.trainingId!!,
                trainingTypes = getTrainingTypes(),
                calendarId = calendarId,
                writtenText = noteText,
                calendarRecurringId = calendarRecId,
                trailId = trailId,
                trainingImages = images
            )
        }

        startActivity(nextIntent)
        if (trackingController != null) {
            // With audio feedback on, the screen closes only after the finish announcement
            // completes its callback.
            trackingController?.announceFinished {
                finish()
            }
        } else {
            finish()
        }

        // The stop button is re-enabled in case the activity stays alive while the announcement
        // plays.
        val stopButton = findViewById<ImageButton>(R.id.stop_button)
        stopButton?.isClickable = true
    }

    /**
     * Break hints reuse the safety view update with the hint's paused state.
     */
    override fun onShowBreakHint(paused: Boolean) {
        updateSafetyTracking(liveTrackingEnabled, paused)
    }
}
