/*
 * Acts as the process-wide Android Application. It hosts the React Native runtime, exposes itself
 * through a static instance, and keeps session state: the signed-in user, a selected date range
 * and the objects of an active training recording. onCreate sets everything up in one pass, in
 * this order: crash handler, static references, lifecycle observer, background Firebase and
 * AppsFlyer setup, React context, communicator module, Maps, Segment and Braze. startTracking
 * creates the training objects together and clearTrainingState drops them together, and
 * isTrainingTracking reports whether a handler is held. signOut ends the Firebase session and then
 * wipes cached data, preferences and the date range.
 */
package horse.schvung.equilab.network

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.lifecycle.ProcessLifecycleOwner
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.braze.BrazeActivityLifecycleCallbackListener
import com.facebook.CallbackManager
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader
import com.google.android.gms.maps.MapsInitializer
import com.google.firebase.Firebase
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import app.gait.GaitTracker
import sensorlog.SensorLogger
import app.training2.TrainingManager
import app.lannetro.AppUtils
import app.lannetro.ExceptionAbsorbingHandler
import app.lannetro.CrashReporter
import app.lannetro.simpleClassName
import app.lannetro.PeriodUtils as DateUtils
import training.TrainingSession
import horse.schvung.equilab.duringTraining.TrainingTracker
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsManager
import horse.schvung.equilab.ReactCommunicator
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import geoid.GravitationalModel
import matching.PointMatcher

class App: Application(), ReactApplication {

    /**
     * The initial range is computed once, when the App object is constructed.
     * clearSharedPreferences later replaces it with a fixed seven-day window.
     */
    private var startDate = DateTime(DateUtils.rangeStart(Date()))
    private var endDate = DateTime(DateUtils.rangeEnd(Date()))

    /**
     * Developer support is off, so the host loads the JavaScript from the packaged asset named
     * below rather than from a dev server. The app's own ReactCommunicator package is appended to
     * the autolinked package list.
     */
    private val mReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean {
            return false
        }

        override fun getPackages(): List<ReactPackage> {
            return PackageList(this).packages.apply {
                add(ReactCommunicator())
            }
        }

        override fun getJSMainModuleName(): String = "index"
        override fun getBundleAssetName(): String? = "index.android.bundle"
    }

    override val reactNativeHost: ReactNativeHost
        get() = mReactNativeHost

    /**
     * Without the JvmName, the generated setter setUser(UserData?) would clash with the explicit
     * setUser below. Java sees both accessors as userData().
     */
    @get:JvmName("userData") @set:JvmName("userData") var user: UserData? = null

    var sessionToken: String? = null

    /** The chat shown in the foreground, set by ChatActivity; the push service reads it as sessionToken. */
    var activeChatId: String? by ::sessionToken

    /**
     * Every alias below returns the same object assigned in onCreate. Because instance is
     * lateinit, each of them throws UninitializedPropertyAccessException if read before that
     * assignment. The JvmName renames stop property getters such as getInstance or getAppContext
     * from colliding with the functions of the same name.
     */
    companion object {
        lateinit var callbackManager: CallbackManager
            private set
        @get:JvmName("instanceValue")
        lateinit var instance: App
            private set
        fun getInstance(): App = instance
        fun instance(): App = instance
        fun getAppInstance(): App = instance
        val app: App get() = instance
        @get:JvmName("contextValue")
        val context: App get() = instance
        fun getContext(): App = instance
        @get:JvmName("appContextValue")
        val appContext: App get() = instance
        fun getAppContext(): App = instance
        fun appContext(): App = instance
        @get:JvmName("appInstanceValue")
        val appInstance: App get() = instance
        /**
         * AppLifecycleObserver reads this null-safely, so a foreground event sent before onCreate
         * assigns it is dropped.
         */
        var communicatorModule: ReactCommunicator.ReactCommunicatorModule? = null
            private set
        var pictureGlideMode: String = "oldPictureGlide"

        /**
         * Runs when the App class is initialized, so the native library is loaded before any App
         * code runs.
         */
        init {
            System.loadLibrary("tensorflow_inference")
        }
    }

    private var dataSource: TrainingSession? = null
    private lateinit var appLifecycleObserver: AppLifecycleObserver

    /**
     * Resets all four objects that startTracking creates, so isTrainingTracking becomes false.
     * dataSource is left untouched.
     */
    fun clearTrainingState() {
        trackTrainingHandler = null
        trainingDetector = null
        sessionStore = null
        modelSource = null
    }

    fun setStartDate(startDate: DateTime) {
        this.startDate = startDate
    }

    fun setEndDate(endDate: DateTime) {
        this.endDate = endDate
    }

    fun getStartDate(): DateTime {
        return startDate
    }
    fun getEndDate(): DateTime {
        return endDate
    }


    private var gravitationalModel: GravitationalModel? = GravitationalModel(180,true)

    fun clearSharedPreferences() {
        DataCache.instance.clearLocalData()
        dataSource = null
        user = null
        // The start keeps the current time of day and the end is pinned to the last millisecond of
        // today. For example, a call at 14:30 gives a start seven days earlier at 14:30 and an end
        // of today at 23:59:59.999.
        startDate = DateTime(Calendar.getInstance().timeInMillis).minusDays(7)
        endDate = DateTime(Calendar.getInstance().timeInMillis).withTime(23,59,59,999)
        // Each file is cleared with apply(), which writes to disk asynchronously, so the method
        // returns before the writes finish.
        getSharedPreferences("FavoriteHorsesV2", MODE_PRIVATE).edit().clear().apply()
        getSharedPreferences("favorite_horse_ids", MODE_PRIVATE).edit().clear().apply()
        getSharedPreferences("localData", MODE_PRIVATE).edit().clear().apply()
        getSharedPreferences("ActiveHorse", MODE_PRIVATE).edit().clear().apply()
        getSharedPreferences("ScreenTracking", MODE_PRIVATE).edit().clear().apply()
        getSharedPreferences("Premium", MODE_PRIVATE).edit().clear().apply()
    }

    fun signOut() {
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
        clearSharedPreferences()
    }

    val dataCache by lazy { DataCache() }

    val premiumCache by lazy { PremiumCache() }


    /**
     * firebaseReady is set only after the background block in onCreate finishes. reactReady is set
     * before the React context is requested.
     */
    private var firebaseReady = false
    private var reactReady = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Receivers registered for the "onConfigurationChanged" action get the new Configuration
        // as the "newConfig" extra.
        sendBroadcast(Intent("onConfigurationChanged").putExtra("newConfig", newConfig))
    }

    override fun onCreate() {
        super.onCreate()
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Installed first, so exceptions from every later step pass through the wrapper, which is
        // given the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(ExceptionAbsorbingHandler(defaultHandler))
        // Assigned before anything that may call App.instance, including the lifecycle observer's
        // foreground callback.
        instance = this
        callbackManager = CallbackManager.Factory.create()

        appLifecycleObserver = AppLifecycleObserver()
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)

        simpleClassName()
        SensorLogger().start()

        if (!firebaseReady) {
            // Firebase configuration and the AppsFlyer start run off the main thread, so onCreate
            // continues without waiting for them.
            CoroutineScope(Dispatchers.Default).launch {
                CrashReporter.log("Initializing firebase")
                setAppflyerAnalytic()
                FirebaseFirestoreSettings.Builder().build().let { settings -> FirebaseFirestore.getInstance().firestoreSettings = settings }
                Firebase.appCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance())
                markFirebaseReady()
            }
        }

        // SoLoader has to be initialised before the React instance manager below loads React
        // Native's native libraries.
        SoLoader.init(this, false)

        if (!reactReady) {
            markReactReady()
            val mReactInstanceManager = reactNativeHost.reactInstanceManager
            // Go on creating context in background only if not created yet
            if (mReactInstanceManager.currentReactContext == null) {
                // Start the react node using our react-native singleton (this)
                mReactInstanceManager.createReactContextInBackground()
            }

        }
        val reactCommunicator = ReactCommunicator()
        // The module is built on a fresh ReactApplicationContext, not the host's context. Callers
        // of sendEvent, such as AppLifecycleObserver, pass the host's current context explicitly.
        val context = ReactApplicationContext(this)
        communicatorModule = reactCommunicator.ReactCommunicatorModule(context)

        // With the opt-out flag on, Maps uses the legacy renderer. Otherwise the SDK's default
        // renderer is chosen.
        if (FeatureFlag.OPTING_OUT_OF_NEW_GOOGLE_MAPS_RENDERER.enabled()) {
            MapsInitializer.initialize(this, MapsInitializer.Renderer.LEGACY, null)
        } else {
            MapsInitializer.initialize(this)
        }

        // Initialize analytics manager
        CoroutineScope(Dispatchers.Default).launch {
            SegmentAnalyticsManager.initialize()
        }

        // Initialize Braze SDK
        BrazeManager.initialize(this)

        // Register activity lifecycle callbacks so Braze can manage sessions
        // and automatically display in-app messages when they are triggered.
        registerActivityLifecycleCallbacks(BrazeActivityLifecycleCallbackListener())
    }

    /**
     * True from startTracking until clearTrainingState, because only those two methods assign the
     * handler.
     */
    val isTrainingTracking: Boolean
        get() = trackTrainingHandler != null

    var trackTrainingHandler: TrainingTracker? = null
        private set
    private var trainingDetector: GaitTracker? = null
    private var sessionStore: PointMatcher? = null

    /**
     * Scans every running service the ActivityManager reports and matches by fully qualified class
     * name, returning on the first match. An empty list gives false.
     */
    fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Overwrites any training objects left from a previous session without clearing them first.
     * Alternative gait detection is passed as true only when its feature flag is on and the active
     * horse is not Icelandic. For example, the flag on with an Icelandic horse gives false.
     */
    fun startTracking(trackTrainingHandler: TrainingTracker) {
        this.trackTrainingHandler = trackTrainingHandler

        trainingDetector = GaitTracker(
            this,
            AppUtils.isIcelandicActiveHorse(),
            AppUtils.isPixelWithValuesSwitch(),
            FeatureFlag.ALTERNATIVE_GAIT_DETECTION.enabled() && !AppUtils.isIcelandicActiveHorse()
        )
        sessionStore = PointMatcher()
        // Holds the TrainingManager object itself, so modelSource is non-null exactly while a
        // training is being tracked.
        modelSource = TrainingManager
    }

    fun getTrackTrackingHandler(): TrainingTracker? {
        return trackTrainingHandler
    }

    fun getTrainingDetector(): GaitTracker? {
        return trainingDetector
    }

    fun getSessionStore(): PointMatcher? {
        return sessionStore
    }


    private fun setAppflyerAnalytic() {
        val conversionDataListener: AppsFlyerConversionListener? = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any>?) {
            }

            override fun onConversionDataFail(errorMessage: String?) {

            }

            override fun onAppOpenAttribution(conversionData: Map<String, String>?) {
            }

            override fun onAttributionFailure(errorMessage: String?) {
            }
        }
        // Runs inside the background Firebase coroutine, so AppsFlyer starts before the Firestore
        // settings and App Check are configured.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionDataListener, applicationContext)
        AppsFlyerLib.getInstance().start(this)
    }

    var modelSource: TrainingManager? = null
        private set

    private fun markFirebaseReady() {
        firebaseReady = true
    }
    private fun markReactReady() {
        reactReady = true
    }

    fun setDataSource(dataSource: TrainingSession?) {
        this.dataSource = dataSource
    }

    fun getUserData(): UserData? {
        return user
    }

    fun setUser(user: UserData?) {
        this.user = user
    }



}
