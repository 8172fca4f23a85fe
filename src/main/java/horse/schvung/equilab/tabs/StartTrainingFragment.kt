/*
 * Runs the start-training tab: it shows the horse profile, a map centred on the device's country,
 * a GPS quality icon, at most one info message per view creation, and the training chosen for the
 * next session. A training choice arrives two ways, from onActivityResult and from
 * CalendarReceiver broadcasts, and both write the same six selection fields and the activities
 * label, while clearTrainingSelection resets those fields. The lifecycle order matters:
 * onCreateView inflates the binding and registers the receiver, onViewCreated wires clicks and the
 * map and creates locationHelper, onResume starts location updates that feed locationListener and
 * updateGpsImage, onPause stops them, and onDestroy unregisters the receiver. The premium state
 * and the safety-tracking preference are checked again on create and on resume to set
 * hasPremiumAccess, which decides whether the share button is shown.
 */
package horse.schvung.equilab.tabs

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import core.base.app.AppPreferences
import app.lannetro.CrashReporter as CrashLogger
import core.base.app.HorseProfileController
import core.base.app.databinding.StartTrainingBinding
import core.base.app.dialogs.MessageDisplay
import core.base.app.dialogs.MessageType
import core.base.app.tabs.AudioCueClickListener
import core.base.app.tabs.ActivityClickListener
import core.base.app.tabs.ManualClickListener
import core.base.app.tabs.SafetyClickListener
import core.base.app.tabs.StartClickListener
import core.base.app.tabs.StartTrainingClickListener
import core.base.app.tabs.SafetyShareListener
import core.base.app.tabs.DynamicLinkListener
import core.base.app.tabs.loadEridersChallenge
import core.base.app.tabs.loadMapSupport
import core.base.lib.location.LocationHelper
import core.base.lib.location.LocationValue
import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.network.ActiveHorsesHandler
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.PremiumCache
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

class StartTrainingFragment : Fragment() {
    companion object {
        const val DEFAULT_PICTURE_INDEX = 0
    }

    /**
     * Runs when the instance is constructed, before any lifecycle callback, so the shared
     * ActiveHorsesHandler singleton is reset each time a new fragment object is made.
     */
    init {
        ActiveHorsesHandler.getInstance().reset()
    }

    /**
     * Null until onCreateView inflates it; the many binding!! calls below rely on the view
     * existing when they run.
     */
    private var binding: StartTrainingBinding? = null
    /**
     * Created at the end of onViewCreated, so it exists before the first onResume that requests
     * updates through it.
     */
    private var locationHelper: LocationHelper? = null
    /**
     * Kept so onCreateView can replace an earlier registration and onDestroy can unregister the
     * receiver.
     */
    private var calendarReceiver: BroadcastReceiver? = null
    private var messageDisplay: MessageDisplay? = null

    /**
     * True only when the user has premium and safety tracking is enabled; it is recomputed in
     * onCreateView and onResume and drives the share button and the safety icon.
     */
    private var hasPremiumAccess: Boolean = false

    /**
     * These six fields hold the selected training; onActivityResult and CalendarReceiver both
     * write them, and clearTrainingSelection resets all of them together.
     */
    private var trainingTypeIds: ArrayList<String>? = null
    /**
     * Maps each known training type key to true; in onActivityResult, ids that TrainingType does
     * not recognise stay in trainingTypeIds but are left out of this map.
     */
    private var trainingTypeSelection: HashMap<String, Boolean>? = null
    private var plannedTrainingId: String? = null
    private var recurringId: String? = null
    private var note: String? = null
    private var trainingSketch: ArrayList<String>? = null

    /**
     * Registered with locationHelper in onResume and removed in stopLocationTracking, so it only
     * receives values while the fragment is resumed.
     */
    private var locationListener = object : LocationHelper.Listener {
        // Sliding window of recent values; the list is trimmed before each add, so it holds at
        // most six entries (six entries, one removed, one added, still six).
        private val recentValues = arrayListOf<Double>()
        // Averages the window and maps lower averages to fuller GPS images. For example, values
        // 10, 14 and 12 average 12, which fails the under-12 test and passes under 25, so image 2
        // is used.
        override fun onLocation(value: LocationValue) {
            if (recentValues.size > 5) {
                recentValues.removeAt(0)
            }
            recentValues.add(value.speed)
            var average = 0.0
            for (speed in recentValues) {
                average += speed
            }
            average /= recentValues.size
            // The listener may be called off the main thread, so the image update is posted to the
            // UI thread; nothing happens if the fragment has no activity.
            activity?.runOnUiThread {
                when {
                    average < 12 -> {
                        updateGpsImage(3)
                    }
                    average < 25 -> {
                        updateGpsImage(2)
                    }
                    average < 60 -> {
                        updateGpsImage(1)
                    }
                    average > 60 -> {
                        updateGpsImage(0)
                    }
                }
            }
        }
    }

    /**
     * Maps 0 to 3 onto the four GPS drawables, where 3 is the full icon; any other number leaves
     * the image as it was. It needs the binding, so it must only run while the view exists.
     */
    fun updateGpsImage(nrPic: Int) {
        val gpsImage = binding!!.gpsImage
        when (nrPic) {
            0 -> {
                gpsImage.setImageResource(R.drawable.gps0)
            }
            1 -> {
                gpsImage.setImageResource(R.drawable.gps1)
            }
            2 -> {
                gpsImage.setImageResource(R.drawable.gps2)
            }
            3 -> {
                gpsImage.setImageResource(R.drawable.fullgps)
            }
        }
    }

    /**
     * Returns null when there is no context or when neither fine nor coarse location permission is
     * granted; otherwise it suspends until the fused provider's last-location task completes.
     */
    suspend fun getLastLocation(): Location? {
        val ctx = context ?: return null

        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                App.getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }

        // Bridges the callback-based Task API into the coroutine; LastLocationListener resumes the
        // continuation exactly once, with the location or with null on failure.
        return suspendCoroutine<Location?> { continuation ->
            val client = LocationServices.getFusedLocationProviderClient(ctx)
            client.lastLocation.addOnCompleteListener(LastLocationListener(continuation))
        }
    }

    /**
     * Only request code 50103 with a trainingTypeIds extra is handled. A non-empty list takes over
     * the selection and the label, and an empty list resets both.
     */
    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val ctx = context ?: return
        if (data != null) {
            if (data.hasExtra("trainingTypeIds") && requestCode == 50103) {
                val idStrings =
                    data.getStringArrayListExtra("trainingTypeIds")
                if (idStrings != null && idStrings.size > 0) {
                    trainingTypeIds = idStrings
                    // The label shows the first type's translated name plus a count of the others.
                    // For example, three ids give the first name followed by " + 2".
                    var txt = TrainingType.getWithKey(idStrings.first())?.getTranslated(ctx)
                    if (idStrings.size > 1) {
                        txt += " + ${idStrings.size - 1}"
                    }
                    binding!!.activitiesStart.text = txt

                    binding!!.activitiesStart.alpha = 1f
                    trainingTypeSelection = HashMap()
                    idStrings.forEach { id: String ->
                        if (TrainingType.getWithKey(id) != null)
                            trainingTypeSelection?.put(id, true)
                    }

                    // The calendar icon is shown only when the result belongs to a planned
                    // training; otherwise the planned id is cleared and the icon is hidden.
                    if (data.hasExtra("plannedTrainingId")) {
                        plannedTrainingId =
                            data.getStringExtra("plannedTrainingId")
                        binding!!.startFragmentCalendarIcon.visibility = View.VISIBLE
                    } else {
                        plannedTrainingId = null
                        binding!!.startFragmentCalendarIcon.visibility = View.GONE
                    }

                    // recurringId, note and trainingSketch are only overwritten when their extras
                    // are present, so values from an earlier selection stay in place otherwise.
                    if (data.hasExtra("calendarRecurringId")) {
                        recurringId =
                            data.getStringExtra("calendarRecurringId")
                    }

                    if (data.hasExtra("horseId")) {
                        ActiveHorsesHandler.getInstance().setActiveHorse(
                            ActiveHorsesHandler.getInstance()
                                .getHorse(data.getStringExtra("horseId"))
                        )
                    }

                    // A planned training that comes without a horse clears the active horse, so a
                    // horse chosen earlier is not attached to it.
                    if (!data.hasExtra("horseId") && data.hasExtra("plannedTrainingId"))
                        ActiveHorsesHandler.getInstance().setActiveHorse(null)

                    if (data.hasExtra("NoteWriten")) {
                        note = data.getStringExtra("NoteWriten")
                    }

                    if (data.hasExtra("trainingSketch")) {
                        trainingSketch = data.getStringArrayListExtra("trainingSketch")
                    }

                } else {
                    // An empty or missing list returns the label to its placeholder at reduced
                    // alpha and drops the whole selection.
                    binding!!.activitiesStart.alpha = 0.32f
                    binding!!.activitiesStart.text = activity?.getString(R.string.calendar_training)
                    binding!!.startFragmentCalendarIcon.visibility = View.GONE
                    clearTrainingSelection()
                }
            }
        }
    }

    /**
     * Resets only the selection fields; the label, the calendar icon and the active horse are left
     * for the caller to update.
     */
    fun clearTrainingSelection() {
        trainingTypeIds = null
        trainingTypeSelection = null
        plannedTrainingId = null
        recurringId = null
        note = null
        trainingSketch = null
    }

    @SuppressLint("ResourceAsColor")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Logs creation to the crash reporter so later crash reports show that this screen was
        // built.
        CrashLogger.log("StartTrainingFragment onCreate")
        binding = StartTrainingBinding.inflate(
            layoutInflater, container, false
        )
        val view = binding!!.root

        activity?.let {
            // Listens for local broadcasts with this action; only broadcasts sent through
            // LocalBroadcastManager in this app reach the receiver.
            val filter = IntentFilter("CalendarFetcherReceiver")
            filter.addCategory(Intent.CATEGORY_DEFAULT)
            // Unregisters any earlier receiver before creating a new one, so view re-creation does
            // not leave two receivers that would both update the selection.
            calendarReceiver?.let { old ->
                LocalBroadcastManager.getInstance(it).unregisterReceiver(old)
            }
            calendarReceiver = CalendarReceiver()

            LocalBroadcastManager.getInstance(it)
                .registerReceiver((calendarReceiver)!!, filter)
        }

        initHorseProfile(view)

        // Only a signed-in user can take part; the challenge is shown inside a fixed date window
        // or whenever its feature flag is on.
        FirebaseAuth.getInstance().currentUser?.uid?.let { uid: String ->
            val startDate = Calendar.getInstance()
            startDate.set(2021, 11, 1, 0, 0)
            val endDate = Calendar.getInstance()
            endDate.set(2022, 0, 15, 0, 0)
            if ((Date().after(startDate.time) && Date().before(endDate.time)) || FeatureFlag.ERIDERS_CHALLENGE.enabled()) {
                // Loading runs on a Default-dispatcher scope that is not bound to the fragment, so
                // it can still be running after the view is gone.
                CoroutineScope(Dispatchers.Default).launch {
                    loadEridersChallenge(this@StartTrainingFragment, uid)
                }
                // The flyout click is wired only when the challenge applies.
                binding!!.eridersFlyout.setOnClickListener(StartClickListener(this))
            }
        }

        // The cast on the next line requires the host activity to be a TabActivity, otherwise it
        // throws ClassCastException.
        ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(context))
        (activity as TabActivity).setTabBarVisible(true)

        activity?.let {
            messageDisplay = MessageDisplay(it, it.layoutInflater, view)
            // The last message time is stored in the "Settings" preferences as epoch milliseconds
            // under MESSAGE_COOLDOWN.
            val preferences = messageDisplay!!.context.getSharedPreferences("Settings", Context.MODE_PRIVATE)

            // 8,640,000,000 ms is 100 days. When no time is stored, the default evaluates to now
            // minus (now minus 100 days), which is 8,640,000,000 ms after the epoch, so cooldown
            // becomes hundreds of thousands of hours and easily passes the check below.
            val hundredDaysAgo = Calendar.getInstance().timeInMillis - 8640000000L
            // Whole hours since the last message. For example, a message shown 5.5 hours ago gives
            // 19,800,000 / 3,600,000, which truncates to 5.
            val cooldown: Int = ((Calendar.getInstance().timeInMillis -
                    preferences.getLong("MESSAGE_COOLDOWN", Calendar.getInstance().timeInMillis - hundredDaysAgo))
                    / 3600000L).toInt()

            val show: Boolean

            // Without user data the join time counts as now, so daysSinceJoined is 0 and the intro
            // condition can still hold.
            val joined= DataCache.getInstance().userData?.createdAt ?: Timestamp.now()
            val daysSinceJoined =
                ((Calendar.getInstance().timeInMillis - joined.seconds * 1000) / 86400000L).toInt()

            val formatter = DateTimeFormat.forPattern("yyyy-MM-dd")
            val promoPeriodStart: Date = LocalDate.parse("2021-06-07", formatter).toDate()
            val promoPeriodEnd: Date = LocalDate.parse("2021-06-14", formatter).toDate()

            // Shows a message only after more than four hours since the last one, and only the
            // first eligible message in this priority chain. Each branch stores the current time
            // as the new cooldown start and yields true so the card is shown.
            show = if (cooldown > 4) {
                if (!MessageType.FREE_WEEK_PREMIUM.isAlreadyShown() &&
                    PremiumCache.getInstance().state?.userProperty == "Special-free-premium") {
                    preferences.edit().putLong("MESSAGE_COOLDOWN", Calendar.getInstance().timeInMillis).apply()
                    messageDisplay!!.show(MessageType.FREE_WEEK_PREMIUM)
                    true
                }  else if (!MessageType.MILLION_USERS_PROMO.isAlreadyShown() &&
                    Date().after(promoPeriodStart) &&
                    Date().before(promoPeriodEnd)) {
                    preferences.edit().putLong("MESSAGE_COOLDOWN", Calendar.getInstance().timeInMillis).apply()
                    messageDisplay!!.show(MessageType.MILLION_USERS_PROMO)
                    true
                } else if (!MessageType.INTRO.isAlreadyShown() && daysSinceJoined <= 2 && !AppPreferences.preferences.getBoolean("showIntro", true)) {
                    preferences.edit().putLong("MESSAGE_COOLDOWN", Calendar.getInstance().timeInMillis).apply()
                    messageDisplay!!.show(MessageType.INTRO)
                    true
                } else if (!MessageType.PREMIUM.isAlreadyShown()) {
                    preferences.edit().putLong("MESSAGE_COOLDOWN", Calendar.getInstance().timeInMillis).apply()
                    messageDisplay!!.show(MessageType.PREMIUM)
                    true
                } else if (!MessageType.TIMELINE.isAlreadyShown()) {
                    preferences.edit().putLong("MESSAGE_COOLDOWN", Calendar.getInstance().timeInMillis).apply()
                    messageDisplay!!.show(MessageType.TIMELINE)
                    true
                } else if (!MessageType.TRANSITIONS.isAlreadyShown()) {
                    preferences.edit().putLong("MESSAGE_COOLDOWN", Calendar.getInstance().timeInMillis).apply()
                    messageDisplay!!.show(MessageType.TRANSITIONS)
                    true
                } else if (!MessageType.PAUSE_TRACKING.isAlreadyShown()) {
                    preferences.edit().putLong("MESSAGE_COOLDOWN", Calendar.getInstance().timeInMillis).apply()
                    messageDisplay!!.show(MessageType.PAUSE_TRACKING)
                    true
                } else if (!MessageType.LANNETRO.isAlreadyShown() && FeatureFlag.AUDIO_CUES.enabled()) {
                    preferences.edit().putLong("MESSAGE_COOLDOWN", Calendar.getInstance().timeInMillis).apply()
                    messageDisplay!!.show(MessageType.LANNETRO)
                    true
                } else if (!MessageType.TRAIL_DISTANCE.isAlreadyShown() && FeatureFlag.TRAIL_DISTANCE.enabled()) {
                    preferences.edit().putLong("MESSAGE_COOLDOWN", Calendar.getInstance().timeInMillis).apply()
                    messageDisplay!!.show(MessageType.TRAIL_DISTANCE)
                    true
                } else {
                    false
                }
            } else {
                false
            }

            // The message card is visible only when a message was shown during this creation.
            val cardView = view.findViewById<CardView>(R.id.cardDialogView)
            if (show) {
                cardView.visibility = View.VISIBLE
            } else {
                cardView.visibility = View.GONE
            }
        }

        val isSafetyTrackingEnabled = AppPreferences.isSafetyTrackingEnabled()

        // Access needs both premium and the enabled preference; the nested branches below turn the
        // preference off when premium is missing.
        if (PremiumCache.getInstance().state?.hasPremium == true && isSafetyTrackingEnabled)  {
            hasPremiumAccess = true
        } else {
            if (isSafetyTrackingEnabled) {
                if (PremiumCache.getInstance().state?.hasPremium != true)  {
                    hasPremiumAccess = false

                    // Turns the stored preference off so safety tracking stays off without
                    // premium; the early return hands back the same view as the normal path.
                    AppPreferences.setSafetyTrackingEnabled(false)

                    return view
                }
            }
            if (!isSafetyTrackingEnabled) {
                hasPremiumAccess = false
            }
        }

        return view
    }

    @SuppressLint("SetTextI18n")
    inner class CalendarReceiver : BroadcastReceiver() {

        /**
         * mode 0 shows the String in value as the training label with the calendar icon; any mode
         * above 0 treats value as the activity, uses it for the placeholder string and hides the
         * icon.
         */
        inner class CalendarUiUpdater(private val mode: Int, private val value: Any?) : Runnable {
            override fun run() {
                if (mode > 0) { // no training
                    val ctx = value as FragmentActivity?
                    binding!!.activitiesStart.alpha = 0.32f
                    binding!!.activitiesStart.text = ctx?.getString(R.string.calendar_training)
                    binding!!.startFragmentCalendarIcon.visibility = View.GONE

                } else {
                    binding!!.activitiesStart.text = value as String?
                    binding!!.activitiesStart.alpha = 1f

                    binding!!.startFragmentCalendarIcon.visibility = View.VISIBLE
                }
            }

        }

        @SuppressLint("SimpleDateFormat")
        override fun onReceive(context: Context, intent: Intent) {
            activity?.let {
                val calendarItem = intent.extras?.get("calendarItem") as Bundle?
                val plannedTrainingID: String? = calendarItem?.get("id") as String?
                val note: String? = calendarItem?.get("note") as String?
                val recurringId: String? = calendarItem?.get("recurringId") as String?
                val trainingTypeIds: Bundle? = calendarItem?.get("trainingTypeIds") as Bundle?
                val plannedTrainingHorseId: String? = calendarItem?.get("horseId") as String?
                val plannedTrainingDrawnImages: ArrayList<String>? = calendarItem?.getStringArrayList("images")

                // Accepts the item only when it has an id and a non-empty set of training types;
                // anything else resets the label and clears the selection.
                if (calendarItem != null && plannedTrainingID != null && trainingTypeIds != null && !trainingTypeIds.isEmpty) {
                    val trainingIds = HashMap<String, Boolean>()
                    trainingTypeIds.keySet().forEach {
                        // Each value in the trainingTypeIds bundle must be a Boolean, otherwise
                        // the cast throws.
                        trainingIds[it] = trainingTypeIds.get(it) as Boolean
                    }
                    // The label is built the same way as in onActivityResult: the first key's
                    // translated name, then " + n" for the other n keys.
                    var txt = TrainingType.getWithKey(trainingTypeIds.keySet().first())?.getTranslated(it)
                    if (trainingTypeIds.size() > 1) {
                        txt += " + ${trainingTypeIds.size() - 1}"
                    }

                    // UI changes are posted through UiThreadUtil so they run on the main thread.
                    UiThreadUtil.runOnUiThread(
                        CalendarUiUpdater(
                            0,
                            txt
                        )
                    )
                    // The horse from the calendar item becomes the active horse; a null horseId is
                    // passed through to getHorse as it is.
                    ActiveHorsesHandler.getInstance().setActiveHorse(
                        ActiveHorsesHandler.getInstance().getHorse(plannedTrainingHorseId)
                    )

                    trainingTypeSelection = trainingIds
                    trainingSketch = plannedTrainingDrawnImages
                    plannedTrainingId = plannedTrainingID
                    this@StartTrainingFragment.note = note
                    this@StartTrainingFragment.recurringId = recurringId
                    // trainingTypeIds is rebuilt from the map's keys, so it holds the same ids as
                    // trainingTypeSelection.
                    this@StartTrainingFragment.trainingTypeIds = ArrayList(trainingIds.keys)
                } else {
                    UiThreadUtil.runOnUiThread(CalendarUiUpdater(1, it))
                    clearTrainingSelection()
                }
            }
        }
    }

    /**
     * Needs a non-null view that contains horse_profile_view, otherwise the !! throws; the
     * controller is built for that view and no reference to it is kept here.
     */
    fun initHorseProfile(view: View?) {
        HorseProfileController(
            (activity as Activity),
            view?.findViewById<View>(R.id.horse_profile_view)!!,
            false,
            false
        )
    }

    /**
     * Stops fused updates through the helper's own callback and detaches locationListener; it does
     * nothing when no helper has been created yet.
     */
    fun stopLocationTracking() {
        locationHelper?.let { helper ->
            helper.client?.removeLocationUpdates(helper.callback)
        }
        locationHelper?.listeners?.remove(locationListener)
    }

    private class LastLocationListener(
        private val continuation: Continuation<Location?>
    ) : OnCompleteListener<Location> {
        /**
         * A failed task is logged and resumed with null, so getLastLocation returns null instead
         * of throwing.
         */
        override fun onComplete(task: Task<Location>) {
            if (task.exception == null) {
                continuation.resume(task.result)
            } else {
                CrashLogger.log("Exception: ${task.exception?.message}")
                continuation.resume(null)
            }
        }
    }

    // True when the active network reports internet capability
    private fun isNetworkAvailable(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network means no connectivity, so the capability query is skipped.
        val activeNetwork = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(activeNetwork)
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Fragments shown again through hide/show transactions do not get onResume, so the tab bar and
     * screen tracking are restored here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            (activity as TabActivity).setTabBarVisible(true)
            ScreenTrackingType.StartTrainingScreen.setCurrentScreen(activity)
        }
        super.onHiddenChanged(hidden)
    }

    /**
     * Pairs with onResume, so location updates and the listener are active only while the fragment
     * is resumed.
     */
    override fun onPause() {
        stopLocationTracking()
        super.onPause()
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        // Either fine or coarse permission is enough to listen; the listener is added before
        // updates are requested, so the first result reaches it.
        if (ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED ) {
            locationHelper?.listeners?.add(locationListener)

            locationHelper?.let {
                if (ContextCompat.checkSelfPermission(it.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(it.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // Requests high-accuracy updates every 1000 ms; a new fused client is created
                    // on each resume and removed again in onPause.
                    val locationRequest = LocationRequest()
                    locationRequest.interval = 1000
                    locationRequest.fastestInterval = 1000
                    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

                    it.client = LocationServices.getFusedLocationProviderClient(it.context)
                    it.client?.requestLocationUpdates(locationRequest, it.callback, null)
                }
            }
        }

        // Rebuilds the horse profile each time the fragment resumes, so it reflects any change to
        // the active horse.
        initHorseProfile(view)

        val isSafetyTrackingEnabled = AppPreferences.isSafetyTrackingEnabled()
        // Same rule as in onCreateView: access needs premium and the enabled preference, and
        // missing premium switches the preference off.
        if (PremiumCache.getInstance().state?.hasPremium == true && isSafetyTrackingEnabled)  {
            hasPremiumAccess = true
        } else {
            if (isSafetyTrackingEnabled) {
                if (PremiumCache.getInstance().state?.hasPremium != true)  {
                    hasPremiumAccess = false

                    AppPreferences.setSafetyTrackingEnabled(false)
                }
            }
            if (!isSafetyTrackingEnabled) {
                hasPremiumAccess = false
            }
        }

        // Use the boolean 'hasPremiumAccess'
        val shareTrackingButton =
            view?.findViewById<RelativeLayout>(R.id.shareLinkButton)
        val trackingViewRelative =
            view?.findViewById<RelativeLayout>(R.id.safetyTrackingView)

        // With access, the safety view takes the left half-rounded border and the share button
        // appears beside it; without access, the button is hidden and the full border is used.
        if (hasPremiumAccess) {
            trackingViewRelative?.setBackground(
                activity?.getDrawable(
                    R.drawable.border_semi_circle_left
                )
            )
            shareTrackingButton?.visibility = View.VISIBLE

            shareTrackingButton?.setOnClickListener(SafetyShareListener(this))
        } else {
            trackingViewRelative?.setBackground(
                activity?.getDrawable(
                    R.drawable.border_audio_cue
                )
            )
            shareTrackingButton?.visibility = View.GONE
        }

        // Dealing with the Safety Tracking button image
        val imageId = if (hasPremiumAccess) {
            R.drawable.ic_safety_tracking
        } else {
            R.drawable.ic_safety_tracking_gray
        }

        val safetyTrackingView = view?.findViewById<RelativeLayout>(R.id.safetyTrackingView)
        val safetyTrackingButton = view?.findViewById<ImageView>(R.id.safetyTrackingButton)

        // The safety view is always visible; only its icon shows whether access is available.
        safetyTrackingView?.visibility = View.VISIBLE
        safetyTrackingButton?.setImageDrawable(activity?.getDrawable(imageId))

        // Dealing with the Audio cue button image
        val setting = LanneTroSetting.getSavedSetting()
        val lanneTroButton = view?.findViewById<LinearLayout>(R.id.lanneTroButton)
        // The audio cue button exists only under its feature flag, and its icon follows the saved
        // audioFeedback setting.
        if (FeatureFlag.AUDIO_CUES.enabled()) {
            val lanneTroIcon =
                view?.findViewById<ImageView>(R.id.lanneTroIcon)

            lanneTroButton?.visibility = View.VISIBLE
            lanneTroButton?.setOnClickListener(AudioCueClickListener(this))

            val imageId = if (setting.audioFeedback) R.drawable.ic_audio_cue_on else R.drawable.ic_audio_cue_off
            lanneTroIcon?.setImageDrawable(activity?.getDrawable(imageId))
        } else {
            lanneTroButton?.visibility = View.GONE
        }

        // Without any location permission no updates arrive, so the icon is set directly to image
        // 3.
        if (ContextCompat.checkSelfPermission(
                App.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    App.getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED )
            updateGpsImage(3)

        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Everything here, including creating locationHelper, only happens when the fragment is
        // attached to an activity.
        activity?.let {
            this.view?.findViewById<RelativeLayout>(R.id.activityView)
                ?.setOnClickListener(ActivityClickListener(this))

            this.view?.findViewById<AppCompatButton>(R.id.startTrainingButton)
                ?.setOnClickListener(StartTrainingClickListener(this))

            this.view?.findViewById<RelativeLayout>(R.id.safetyTrackingView)
                ?.setOnClickListener(SafetyClickListener(this))

            this.view?.findViewById<LinearLayout>(R.id.add_manual_button)
                ?.setOnClickListener(ManualClickListener(this))

            // Dynamic link
            if (it.intent != null && it.intent.hasExtra("dynamicLinkHorseID")) {
                val extras = it.intent?.getStringExtra("dynamicLinkHorseID")
                if (extras != null && activity != null) {
                    val activity = activity!!
                    val builder = AlertDialog.Builder(activity)
                    val db = FirebaseFirestore.getInstance()

                    val docRef = db.document("horses/$extras")
                    docRef.get().addOnSuccessListener(DynamicLinkListener(this, builder, extras, activity))
                }
            }


            if(activity != null)  {
                // Uses the device's system locale, not the app's, to choose the country that
                // centres the map.
                val locale: LocaleListCompat? = ConfigurationCompat.getLocales(
                    Resources.getSystem().configuration
                )

                val mapFragment = SupportMapFragment.newInstance()
                // Swaps the map container for a fresh SupportMapFragment; the container id must
                // exist, otherwise the !! throws.
                childFragmentManager.beginTransaction()
                    .replace(this.view?.findViewById<View>(R.id.map)?.id!!, mapFragment)
                    .commit()

                // Geocodes and loads the map on a background dispatcher in a scope that is not
                // tied to the fragment lifecycle.
                CoroutineScope(Dispatchers.Default).launch {
                    var listAddress: List<Address> = ArrayList()
                    // Geocodes the first locale's country name to one address. Without a Geocoder
                    // or a network, or on IOException, the list stays empty and the map is loaded
                    // with a null position.
                    if ((locale?.size() ?: 0) > 0) {
                        try {
                            if (Geocoder.isPresent() && isNetworkAvailable(it)) {
                                val g = Geocoder(it)
                                listAddress = g.getFromLocationName(locale!![0]!!.displayCountry, 1)
                            }
                        } catch (ex: IOException) {
                        }
                    } else {
                        CrashLogger.log("Locale is zero but should not be")
                    }

                    var latLngMapView: LatLng? = null

                    if (listAddress.isNotEmpty()) {
                        val address: Address = listAddress[0]
                        latLngMapView = LatLng(address.latitude, address.longitude)
                    }

                    // Runs after geocoding finishes, even when no position was found.
                    loadMapSupport(this@StartTrainingFragment, mapFragment, latLngMapView)
                }
            }

            // The helper is created without a listener here; onResume adds locationListener and
            // starts its updates.
            locationHelper = LocationHelper(App.getContext(), null)

        }
    }

    /**
     * Stops location tracking and unregisters the calendar receiver from the activity's
     * LocalBroadcastManager before the fragment is destroyed.
     */
    override fun onDestroy() {
        stopLocationTracking()

        val receiver = calendarReceiver

        if (receiver != null && activity != null) {
            activity?.let {
                LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
            }
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
