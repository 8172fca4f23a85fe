/*
 * Bridges the React Native screens to the native Android app. The package registers four native
 * modules; the inner module exposes the JS-callable methods. Those methods open native screens,
 * read unsynced trainings from local files, schedule calendar alarms, record crashes and
 * analytics, and emit events back to JS. Events pass only through sendEvent, which drops any name
 * missing from jsEventNames. Results that a later screen must deliver are parked in companion
 * fields and settled by later bridge calls such as selectTraining, medicalTypeWasSelected or
 * dismissScreen. Most methods act on the activity currently in front, so their effect depends on
 * which screen JS is running in.
 */
package horse.schvung.equilab

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.text.format.DateFormat
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.ConfigurationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.JavascriptException
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.util.JSStackTrace
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import common.util.base.extensions.reportUnknownAnalyticsId
import core.app.common.AddHorseClickListener
import app.lannetro.AppPrefs
import app.notify.PermissionActivity
import app.notify.ReminderScheduler
import app.lannetro.AppUtils as AppConfig
import app.lannetro.CrashReporter as CrashLogger
import core.app.common.DismissClickListener
import app.lannetro.HorseListAdapter
import core.app.common.HorsePickerCallback
import core.app.common.HorseSelectionHelper
import core.app.common.LiveTrackingSettings
import core.app.common.NoHorseCancelListener
import core.app.common.OpenSettingsClickListener
import core.app.common.ProgressDialog
import core.app.common.PublicUserDataListener
import core.app.common.PurchaseManager
import app.lannetro.PickerItem as SelectableUser
import core.app.common.UserPickerDialogBuilder
import core.app.common.dates.getDateFromString
import core.app.common.dates.navigatorDate
import core.app.common.dialogs.CoRiderProfilesListener
import horse.schvung.equilab.reactActivities.PremiumEntryPoint as OpenedFrom
import core.app.common.dialogs.UserSelectionListener
import core.app.common.events.EventDispatcher
import training.GaitChange
import training.TrainingPoint as Stride
import training.Training as TrainingRecord
import app.training.TrainingFilesManager as LocalFileStorage
import app.training.TrainingFileType as StorageFileType
import app.training.TrainingFileParser as TrainingFileReader
import elrelio.Gait as GaitType
import horse.schvung.equilab.localNotification.AlarmReceiver
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.PublicUserData
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.UserProfile
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.models.enums.SpeedUnit
import horse.schvung.equilab.models.enums.SubscriptionPriceRetriever
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.models.enums.TemperatureUnit
import horse.schvung.equilab.models.enums.WeightUnit
import horse.schvung.equilab.network.ActiveHorsesHandler
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.BrazeManager
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.network.trainings.ActiveTrainingsManager
import horse.schvung.equilab.planning.CalendarActivity
import horse.schvung.equilab.react.ImageUploadModule
import horse.schvung.equilab.react.NativeNavigationModule
import horse.schvung.equilab.react.TrainingModule
import horse.schvung.equilab.react.TrainingReactModule
import horse.schvung.equilab.react.primaryFlowCollector
import horse.schvung.equilab.react.secondaryFlowCollector
import horse.schvung.equilab.reactActivities.AddPostReactActivity
import horse.schvung.equilab.reactActivities.CalendarAddItem
import horse.schvung.equilab.reactActivities.CalendarEditItem
import horse.schvung.equilab.reactActivities.CalendarItemTypeSelector
import horse.schvung.equilab.reactActivities.CalendarMonthlyOverviewActivity
import horse.schvung.equilab.reactActivities.CalendarSelectDate
import horse.schvung.equilab.reactActivities.ChatActivity
import horse.schvung.equilab.reactActivities.CommentSocialActivity
import horse.schvung.equilab.reactActivities.FindFriendsActivity
import horse.schvung.equilab.reactActivities.GoalsActivity
import horse.schvung.equilab.reactActivities.InterruptTrainingActivity
import horse.schvung.equilab.reactActivities.IntroActivity
import horse.schvung.equilab.reactActivities.LikeList
import horse.schvung.equilab.reactActivities.LiveTrackingActivity
import horse.schvung.equilab.reactActivities.LiveTrackingSettingsActivity
import horse.schvung.equilab.reactActivities.NotificationActivity
import horse.schvung.equilab.reactActivities.PremiumActivity
import horse.schvung.equilab.reactActivities.QRCodeScanActivity
import horse.schvung.equilab.reactActivities.ResubscriptionOfferActivity
import horse.schvung.equilab.reactActivities.SelectFriendActivity
import horse.schvung.equilab.reactActivities.SelectMedical
import horse.schvung.equilab.reactActivities.SelectPeriodActivity
import horse.schvung.equilab.reactActivities.SelectTraining
import horse.schvung.equilab.reactActivities.SharedFeed
import horse.schvung.equilab.reactActivities.SimpleIntroActivity
import horse.schvung.equilab.reactActivities.TimelineDetailsActivity
import horse.schvung.equilab.reactActivities.TimelineGroupDetailsActivity
import horse.schvung.equilab.reactActivities.TrainingDetailsActivity
import horse.schvung.equilab.reactActivities.TrainingSummaryActivity
import horse.schvung.equilab.reactActivities.TrainingTimelineActivity
import horse.schvung.equilab.settings.pictures.ImagesActivity
import horse.schvung.equilab.settings.stable.StableChooseActivity
import horse.schvung.equilab.social.SharedHorsesSelectorActivity
import horse.schvung.equilab.social.StableProfileActivity
import horse.schvung.equilab.social.UserProfileActivity
import horse.schvung.equilab.tabs.TabActivity
import horse.schvung.equilab.training.AddManualTrainingActivity
import horse.schvung.equilab.training.TrainingMapActivity
import app.lannetro.TrendsPeriod
import training.GaitTransitionCounter
import training.map.TrainingRepository
import app.training.log.TrainingStorage
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * React Native package whose createNativeModules builds the module set. Its own members (the
 * repository, the JSON converter, the progress dialog reference and the event name list) are
 * shared by the inner module it creates.
 */
class ReactCommunicator : ReactPackage {
    /**
     * Allow-list consulted by sendEvent: an event whose name is not here is never emitted to JS
     * and is reported to the crash logger as a non-fatal instead.
     */
    val jsEventNames = listOf(
        "componentWillAppear",
        "componentWillDisappear",
        "onAddItem",
        "liveTrackingChanged",
        "localDataChanged",
        "openCalendarItemTypeSelector",
        "onCreateTraining",
        "onDeleteTraining",
        "trendsPeriodChanged",
        "onSelectMedicalDoneClick",
        "GPXExportRequested",
        "onScrollToToday",
        "onCalendarItemEdited",
        "onDateSelectorNext",
        "onTrendsSelectPeriodNext",
        "onTrainingLoaded",
        "onHorseLoaded",
        "onOwnerLoaded",
        "onTrackingDataLoaded",
        "onTrainingUpdated",
        "onCoriderSelected",
        "onAddItemDoneClick",
        "onUnitUpdated",
        "onProfilePictureUpdated",
        "onEnableMultipleTypesClick",
        "onCancelMultipleTypesClick",
        "onSelectTrainingDoneClick",
        "onSeekToDate",
        "onScrollToCurrentMonth",
        "onTimelineDetailsOptionClick",
        "onImagesPicked",
        "useCalendarFetcherService",
        "fetchTrainingDetailsData",
        "onTrainingUploaded",
        "onJoinStable",
        "onLeftStable",
        "onDeleteStable",
        "onTrailEditClicked",
        "onTrailExportClicked",
        "onTrailDeleted",
        // Sent by the code too; a name missing here would be dropped.
        "onAppEnterForeground",
        "productsReceived",
        "loadingPremiumChanged",
        "onTrailListLoaded",
        "onSaveTrailClicked",
        "onClearTrailLinkClick",
        "onTrailTrimmingDoneClick",
        "onTrackTabClicked",
        "onValidateFieldsPopup",
        "publishGroupPost",
        "saveGroupProfile",
        "scrollToTop",
        "showChallengeFaqDialog"
    )

    /**
     * Created on first use by the locations and strides lookups; one repository per package
     * instance, shared by every module instance that package creates.
     */
    val store by lazy { TrainingRepository() }

    /**
     * Delegates to primaryFlowCollector, handing over this package instance together with the
     * training.
     */
    suspend fun loadPrimarySensorData(training: TrainingRecord) = primaryFlowCollector(this, training)

    /**
     * Delegates to secondaryFlowCollector in the same way, passing this package instance and the
     * training.
     */
    suspend fun loadSecondarySensorData(training: TrainingRecord) = secondaryFlowCollector(this, training)

    /**
     * Set by showProgressHUD and read by hideProgressHUD, so hiding always acts on the dialog
     * shown most recently through this package.
     */
    var progressHud: ProgressDialog? = null
    var eventBus: EventDispatcher = EventDispatcher()
    /**
     * Lenient converter; getTraining uses it to turn a training record into the JSON string sent
     * to JS.
     */
    val jsonConverter: Json = Json { ignoreUnknownKeys = true }

    /**
     * Static slots that outlive a single bridge call: one method stores a promise or callback here
     * before opening a screen, and a later call settles it.
     */
    companion object {
        @JvmField
        var buyScreenPromise: Promise? = null

        @JvmField
        var pendingSelectPromise: Promise? = null

        @JvmField
        var manualTrainingCallback: Callback? = null

        @JvmField
        var selectHorsePromise: Promise? = null

        /**
         * Java-friendly accessor for the horse selection promise.
         */
        @JvmStatic
        fun getSelectHorsePromise() = selectHorsePromise

        /**
         * The same map getLocalData sends as "activeHorse". A null horse stands for the active
         * horse; with none active the result is null.
         */
        @JvmStatic
        fun horseToMap(horse: Horse?): WritableMap? =
            (horse ?: ActiveHorsesHandler.getInstance().getActiveHorse())?.let {
                // Keys match the horse map built in selectHorse; a missing type is sent as 0.
                Arguments.createMap().apply {
                    putString("name", it.name)
                    putString("picture", it.picture)
                    putString("category", it.category)
                    putString("id", it.id)
                    putString("ownerId", it.ownerId)
                    putInt("type", it.type ?: 0)
                }
            }

        /**
         * Same keys as the co-rider map that coRiderSelector resolves with.
         */
        @JvmStatic
        fun toProfileMap(profile: UserProfile?): WritableMap? = profile?.let {
            // The profile picture goes under "avatar"; a null profile produces null instead of an
            // empty map.
            Arguments.createMap().apply {
                putString("firstName", it.firstName)
                putString("avatar", it.picture)
                putString("lastName", it.lastName)
                putString("id", it.id)
            }
        }
    }

    /**
     * Inner so its methods can read the package's repository, converter, dialog reference and
     * event list. JS reaches it under the name returned by getName.
     */
    inner class ReactCommunicatorModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
        val reactFetcher by lazy { TrainingModule() }

        /**
         * React Native reads these constants when JS first loads the module, so units, locale and
         * active horse are a snapshot taken at that moment; getLocalData returns the same kinds of
         * values fresh on every call.
         */
        override fun getConstants(): MutableMap<String, Any> {
            val constants = HashMap<String, Any>()

            val featureFlags = Arguments.createMap()
            // One boolean per FeatureFlag, keyed by the flag's id and set from enabled() at the
            // time the constants are built.
            for (flag in FeatureFlag.values()) {
                featureFlags.putBoolean(flag.id, flag.enabled())
            }

            val metaDataMap = Arguments.fromBundle(AppConfig.buildInstallationBundle())
            // Uses the system Resources, so the locale is the device's first preferred locale, not
            // the app resources' configuration that currentLanguage reads.
            val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
            constants["locale"] = locales.get(0).toString()
            constants["language"] = AppConfig.getLanguageCode().lowercase()
            constants["distanceUnit"] = DistanceLongUnit.chosen().reactId()
            constants["temperatureUnit"] = TemperatureUnit.chosen().reactId()
            constants["weightUnit"] = WeightUnit.chosen().reactId()
            constants["speedUnit"] = SpeedUnit.chosen().reactId()
            constants["timeFormat"] = getTimeFormat()

            constants["isNordic"] = AppConfig.isNordicLocale()
            constants["useProductionConfig"] = true
            constants["enableTolt"] = true
            constants["enableDevFeatures"] = false
            constants["userIsFromAgriaCountry"] = AppConfig.isFromAgriaCountry
            // True only when AppConfig.localeMatches accepts the given language codes together
            // with the given country codes.
            constants["freeCalendar"] = AppConfig.localeMatches(
                arrayOf("SV", "DA"), arrayOf("SE", "DK")
            )
            constants["enableLikes"] = true
            constants["enableLiveTracking"] = true
            constants["showPremium"] = true
            constants["timeFormat"] = getTimeFormat()
            constants["featureFlags"] = featureFlags
            constants["trainingRedesign"] = true
            constants["eventMetadata"] = metaDataMap
            // Sent as an empty string when no horse is active, whereas getLocalData sends null for
            // the same case.
            constants["activeHorseId"] = ActiveHorsesHandler.getInstance().getActiveHorse()?.id.orEmpty()
            constants["noMovementAlarmEnabled"] =
                FeatureFlag.NO_MOVEMENT_ALARM.enabled()

            return constants
        }

        override fun getName(): String {
            return "ReactCommunicator"
        }

        @ReactMethod
        @Throws(UnsupportedEncodingException::class)
        fun isUnsyncedTraining(trainingId: String, promise: Promise) {
            val localStorage = LocalFileStorage(reactApplicationContext)
            // Only these file types count; an unsynced file of any other type does not make the
            // training unsynced.
            val localFileNames = listOf("training", "filteredlocations", "strides")
            // Names from the storage are resolved against the app's internal files directory, and
            // only the last path segment is examined below.
            val fileURLs = localStorage.findUnsyncedFileNames().map {
                File(
                    localStorage.context.filesDir,
                    it
                )
            }
            // File names look like "<trainingId>.<type>.<extension>", optionally as an encoded URL
            val isUnsynced = fileURLs.any {
                val name = it.name
                // Three name shapes: blank names yield "", names starting with "http" are
                // URL-decoded, and plain names lose everything up to the last slash and after the
                // last dot.
                val encodedId = if (name.trim().isEmpty()) {
                    ""
                } else if (name.indexOf("http", 0) == 0) {
                    // For URL-shaped names the part between the last slash and the first "?" is
                    // kept, so ".../abc.strides?alt=media" becomes "abc.strides".
                    val decodedFileName = URLDecoder.decode(name, "UTF-8")
                    decodedFileName.substring(decodedFileName.lastIndexOf('/') + 1, decodedFileName.indexOf('?'))
                } else {
                    val fileName = name.substring(name.lastIndexOf('/') + 1, name.length)
                    val prefixEnd = fileName.lastIndexOf(".")
                    if (prefixEnd >= 0) fileName.substring(0, prefixEnd) else fileName
                }
                // Everything after the first dot is the type and everything before it the id, so
                // "abc.filteredlocations" gives type "filteredlocations" and id "abc".
                val path = encodedId.substring(encodedId.indexOf(".") + 1, encodedId.length)
                val id = encodedId.substring(0, encodedId.indexOf("."))

                localFileNames.contains(path) && id == trainingId
            }

            promise.resolve(isUnsynced)
        }

        @ReactMethod
        fun nonFatal(domain: String, attributes: ReadableMap? = null) {
            val error = Throwable(domain)
            // Clearing the trace means the report carries no native frames from this bridge call,
            // only the message and attributes.
            error.stackTrace = arrayOf()
            CrashLogger.recordNonFatal(
                error,
                attributes?.toHashMap()
            )
        }

        @ReactMethod
        fun setCrashKey(key: String, value: String? = "") {
            CrashLogger.setCrashKey(key, value)
        }

        @ReactMethod
        fun recordException(title: String, frameArray: ReadableArray, isFatal: Boolean) {
            CrashLogger.log("$title array:$frameArray isFatal: $isFatal")
            val stackTrace = arrayOfNulls<StackTraceElement>(frameArray.size())
            for (index in 0 until frameArray.size()) {
                // Every entry must be a map; a null entry throws before anything is recorded.
                val map = frameArray.getMap(index)!!
                val functionName = if (map.hasKey("methodName") && !map.isNull("methodName")) {
                    map.getString("methodName") + '@'
                } else {
                    "Unknown Function@"
                }
                // The line arrives as a double, so it prints with ".0"; a missing line prints as
                // the string "0".
                val lineNumber: Any = if (map.hasKey("lineNumber") && !map.isNull("lineNumber")) {
                    map.getDouble("lineNumber")
                } else {
                    "0"
                }
                val dotSeparatedFunctionName = "$functionName$lineNumber"
                val element = StackTraceElement(
                    "",
                    dotSeparatedFunctionName,
                    map.getString("file"),
                    if (map.hasKey("column") && !map.isNull("column")) map.getInt("column") else -1
                )
                stackTrace[index] = element
            }
            // The formatted JS stack is both the exception message and a log line, so it appears
            // even when the crash report trims frames.
            val exception = JavascriptException(JSStackTrace.format(title, frameArray))
            exception.stackTrace = stackTrace
            CrashLogger.log(JSStackTrace.format(title, frameArray))
            // Fatal errors are thrown out of this bridge method rather than recorded; non-fatal
            // ones are wrapped with a "JS " prefixed message and recorded.
            if (isFatal) {
                throw exception
            } else {
                CrashLogger.recordNonFatal(Throwable("JS $title", exception), null)
            }
        }

        @ReactMethod
        fun selectTrainingType(
            map: ReadableMap,
            hidePlannedTrainings: Boolean,
            promiseRecieved: Promise?
        ) {
            val activity = currentActivity

            val intent = Intent(activity, SelectTraining::class.java)
            val bundle = Arguments.createMap()
            val trainingTypeIds = Arguments.createArray()
            // Ids are stringified one by one, so numeric ids from JS arrive as strings such as
            // "3.0".
            map.getArray("trainingTypes")!!.toArrayList().forEach { id ->
                trainingTypeIds.pushString(id.toString())
            }
            bundle.putArray("selected", trainingTypeIds)
            bundle.putString("id", map.getString("id"))
            bundle.putString("horses", map.getString("horses"))
            bundle.putString("note", map.getString("note"))
            intent.putExtra("bundle", Arguments.toBundle(bundle))
            intent.putExtra("hide_planned_trainings", hidePlannedTrainings)
            currentActivity?.startActivity(intent)

            pendingSelectPromise = promiseRecieved
        }

        @ReactMethod
        fun uploadImages(folder: String, images: ReadableArray, promise: Promise) {
            val activity = currentActivity
            if (activity == null) {
                promise.reject(Throwable())
                return
            }

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val imagePaths = Arguments.createArray()
                    images.toArrayList().forEachIndexed { index, image ->
                        val imagePath = "$folder/${UUID.randomUUID()}$index.jpg"
                        val file = File(image.toString())
                        // Blocks this IO thread until the upload finishes, which keeps the uploads
                        // sequential and the path order equal to the input order.
                        Tasks.await(
                            FirebaseStorage.getInstance().reference.child(imagePath).putFile(Uri.fromFile(file))
                        )
                        imagePaths.pushString(imagePath)
                    }
                    promise.resolve(imagePaths)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }

        @ReactMethod
        fun GPXExportRequested(
            data: String,
            trainingId: String,
            trainingDate: String,
            duration: Double,
            distance: Double
        ) {
            val context = reactApplicationContext
            val file = File(context?.getExternalFilesDir("file"), "GPXExport.gpx")
            if (file.exists()) {
                file.delete()
            }
            file.writeText(data)
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(context, "horse.schvung.equilab.fileprovider", file)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/xml"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            shareIntent.putExtra(Intent.EXTRA_TEXT, "")
            val resultIntent = Intent(context, GPXSavingResultReceiver::class.java)
            resultIntent.putExtra("trainingId", trainingId)
            resultIntent.putExtra("trainingDate", trainingDate)
            resultIntent.putExtra("duration", duration)
            resultIntent.putExtra("distance", distance)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each export
            // replaces the extras of the previous one.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val chooser = Intent.createChooser(
                shareIntent,
                context.getString(R.string.general_share),
                pendingIntent.intentSender
            )
            // Needed because the chooser is started from the application context, not from an
            // activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        }

        @ReactMethod
        fun startHuaweiSettings() {
            val activity = currentActivity
            val intent = Intent()
            intent.component = ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
            )
            activity?.startActivity(intent)
            activity?.finish()
        }

        @ReactMethod
        fun saveLanneTroSetting(lanneTroSettingsMap: ReadableMap) {
            LanneTroSetting(lanneTroSettingsMap).save()
        }

        @ReactMethod
        fun getPrices(promise: Promise) {
            val reactPrices = SubscriptionPriceRetriever.getCachedPrices()
            if (reactPrices.size() > 0) {
                promise.resolve(reactPrices)
                return
            }

            val activity = currentActivity
            if (activity == null) {
                promise.resolve("error")
            } else {
                val manager = PurchaseManager(activity)

                manager.connect {
                    promise.resolve(SubscriptionPriceRetriever.getCachedPrices())
                }
            }
        }

        @ReactMethod
        fun getTrainingLocations(trainingId: String, promise: Promise?) {
            getTrainingAsync(trainingId) { training ->
                if (training == null) {
                    promise?.reject(Throwable("Training not found"))
                } else {
                    CoroutineScope(Dispatchers.Default).launch {
                        promise?.resolve(Arguments.makeNativeArray(store.loadGaitAdjustedLocations(training)?.let { AppConfig.toLocationMaps(it, null) }))
                    }
                }
            }
        }

        @ReactMethod
        fun getTrainingStrides(trainingId: String, promise: Promise?) {
            getStrides(trainingId) { strides ->
                val strideList = strides.map { AppConfig.strideToMap(it) }
                promise?.resolve(Arguments.makeNativeArray(strideList))
            }
        }

        @ReactMethod
        fun currentLanguage(promise: Promise) {
            val fullLanguage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                App.instance.resources.configuration.locales.get(0)
                    .language
            } else {
                App.instance.resources.configuration.locale.language
            }

            val lang = fullLanguage.lowercase()

            val wMap = Arguments.createMap()
            wMap.putString("currentLanguage", lang)
            promise.resolve(wMap)
        }

        @ReactMethod
        fun getCalendarItemsForUnsyncedTrainings(promise: Promise) {
            val items = Arguments.createArray()
            val localStorage = LocalFileStorage(App.instance)
            val converter = TrainingFileReader()
            LocalFileStorage(App.instance)
            Json { ignoreUnknownKeys = true }
            converter
                .let { converter ->
                    localStorage.getUnsyncedFilesOfType(StorageFileType.Training)
                        .mapNotNull { file -> converter.parseTrainingFile(file) }
                }
                .forEach { training ->
                    val map = mutableMapOf<String, Any?>()

                    // Totals copy the training's total block field by field, including left and
                    // right turn durations.
                    val totalMap = mutableMapOf<String, Any?>()
                    totalMap["time"] = training.total.time
                    totalMap["counter"] = training.total.counter
                    totalMap["distance"] = training.total.distance
                    totalMap["pace"] = training.total.pace
                    totalMap["leftTurnsDuration"] = training.total.leftTurnsDuration
                    totalMap["rightTurnsDuration"] = training.total.rightTurnsDuration
                    map["total"] = totalMap

                    val transitions = training.transitionData
                    // The transitions key is left out entirely when the training has none.
                    if (transitions.isNotEmpty()) {
                        map["transitions"] = transitions
                    }

                    val trainingTypeMap = mutableMapOf<String, Any?>()
                    // Every training type key becomes true, producing the {typeId: true} shape.
                    training.trainingTypes?.entries?.forEach { trainingType ->
                        trainingTypeMap[trainingType.key] = true
                    }
                    map["trainingTypes"] = trainingTypeMap

                    // One nested map per listed gait, keyed by the gait's toString(), each with
                    // the same eight measures.
                    listOf(GaitType.WALK, GaitType.TROT, GaitType.CANTER, GaitType.TOLT).forEach { gaitType ->
                        val data = training.gaitData(gaitType)

                        val gaitMap = mapOf(
                            "time" to data.time,
                            "counter" to data.counter,
                            "distance" to data.distance,
                            "pace" to data.pace,
                            "stride" to data.stride,
                            "beat" to data.beat,
                            "leftTurnsDuration" to data.leftTurnsDuration,
                            "rightTurnsDuration" to data.rightTurnsDuration,
                        )
                        map[gaitType.toString()] = gaitMap
                    }

                    val unsyncedTrainingMap = mutableMapOf<String, Any?>()
                    unsyncedTrainingMap["id"] = training.id
                    // Formats in UTC with milliseconds and a literal Z, so a training at 14:05
                    // local time in a UTC+2 zone is written as 12:05:00.000Z.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    val date = simpleDateFormat.format(training.date.toDate())

                    // All three timestamps carry the training date; a local file holds no separate
                    // start or update time.
                    unsyncedTrainingMap["startsAt"] = date
                    unsyncedTrainingMap["date"] = date
                    unsyncedTrainingMap["updatedAt"] = date

                    unsyncedTrainingMap["trainingId"] = training.id
                    unsyncedTrainingMap["note"] = training.writtenText ?: ""
                    training.trainingTypes?.let {
                        val keys = it.keys
                        if (keys.isNotEmpty()) {
                            // Only the first training type key is sent, as a single string,
                            // despite the plural key name.
                            unsyncedTrainingMap["trainingTypeIds"] = keys.first()
                        }
                    }
                    // Missing horse and user ids are sent as "" rather than null.
                    unsyncedTrainingMap["horseId"] = training.horse ?: ""
                    unsyncedTrainingMap["userId"] = training.user ?: ""
                    unsyncedTrainingMap["training"] = map
                    unsyncedTrainingMap["images"] = training.images

                    val videos = HashMap<String, Any?>()
                    training.videos.forEach {
                        videos[it.key] = mapOf(
                            "videoUrl" to it.value.videoUrl,
                            "userId" to it.value.userId,
                            "addedAt" to it.value.addedAt,
                            "duration" to it.value.duration,
                            "takenAt" to it.value.takenAt
                        )
                    }

                    unsyncedTrainingMap["videos"] = videos
                    unsyncedTrainingMap["calendarRecurringId"] = training.calendarRecurringId ?: ""
                    unsyncedTrainingMap["calendarItem"] = training.calendarItem ?: ""

                    // makeNativeMap throws for values the bridge cannot hold; such a training is
                    // reported with its map and left out, while the other trainings are still
                    // returned.
                    try {
                        val constructed = Arguments.makeNativeMap(unsyncedTrainingMap)

                        items.pushMap(constructed)
                    } catch (e: Exception) {
                        CrashLogger.recordNonFatal(
                            Throwable("Failed to convert unsynced training to calendar item"),
                            mapOf("userId" to FirebaseAuth.getInstance().currentUser?.uid, "training" to unsyncedTrainingMap)
                        )
                    }
                }
            promise.resolve(items)
        }

        @ReactMethod
        fun isNordicUser(promise: Promise) {
            promise.resolve(AppConfig.isNordicLocale())
        }

        @ReactMethod
        fun calendarAskPermission(promise: Promise) {
            // Does not ask for anything; it only reports whether the app's notifications are
            // currently enabled.
            val enabled = NotificationManagerCompat.from(reactApplicationContext).areNotificationsEnabled()
            promise.resolve(enabled)
        }

        /** Asks for notifications; only the screens that can ask (PermissionActivity) answer. */
        @ReactMethod
        fun notificationPermissionRequest(requestedFrom: String, promise: Promise) {
            // The promise is left unsettled when the screen in front is not a PermissionActivity.
            // The work runs on the main dispatcher, and the call is fully qualified because this
            // method shares the top-level function's name.
            val activity = currentActivity as? PermissionActivity ?: return
            CoroutineScope(Dispatchers.Main).launch {
                horse.schvung.equilab.react.notificationPermissionRequest(activity, requestedFrom, promise)
            }
        }

        @ReactMethod
        fun setEmailOptIn(optIn: Boolean) {
            BrazeManager.setEmailOptIn(reactApplicationContext, optIn)
        }

        @ReactMethod
        fun scheduleTrialReminder(quick: Boolean) {
            ReminderScheduler().scheduleTrialReminder(quick)
        }

        /** Whether the rider has challenges left open. */
        @ReactMethod
        fun booleanQueryCoroutine(id: String, promise: Promise) {
            // The top-level function of the same name does the query and settles the promise; the
            // package prefix selects it instead of recursing into this member.
            CoroutineScope(Dispatchers.IO).launch { horse.schvung.equilab.react.booleanQueryCoroutine(id, promise) }
        }

        @ReactMethod
        fun geocodeCoordinatesCoroutine(latitude: Double, longitude: Double, promise: Promise) {
            CoroutineScope(Dispatchers.IO).launch {
                // Same pattern as above: the package-qualified top-level function performs the
                // reverse geocoding on the IO dispatcher and settles the promise.
                horse.schvung.equilab.react.geocodeCoordinatesCoroutine(latitude, longitude, promise)
            }
        }

        @ReactMethod
        fun calendarDeleteNotification(id: String) {
            // Rebuilds the PendingIntent used by calendarAddNotification: same receiver and same
            // request code derived from the item id. Intent matching ignores extras, so cancel()
            // finds the scheduled alarm without title or note.
            val calendarID = NotificationType.PlannedTraining.getNotificationID(id)
            val intent = Intent(currentActivity, AlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(currentActivity, calendarID, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager = currentActivity?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }

        @ReactMethod
        fun calendarAddNotification(id: String, title: String, datetime: Double, note: String?, update: Boolean, recurring: String?, promise: Promise) {
            try {
                if (update) {
                    calendarDeleteNotification(id)
                }
                val notificationID = NotificationType.PlannedTraining.getNotificationID(id)
                // The JS number is truncated to whole milliseconds.
                val notificationDate = Date((datetime).toLong())
                val intent = Intent(currentActivity, AlarmReceiver::class.java)
                intent.putExtra("title", title)
                intent.putExtra("note", note)
                val pendingIntent = PendingIntent.getBroadcast(currentActivity, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                val alarmManager = currentActivity?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(pendingIntent)
                // Cancelling before setExact clears any alarm left on the same PendingIntent even
                // when update is false.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationDate.time, pendingIntent)


                // The calendar is built from the same instant and its own local hour and minute,
                // so the repeating alarm starts at exactly the notification time.
                val calendar = Calendar.getInstance()
                val time = notificationDate.time
                calendar.timeInMillis = time
                calendar[Calendar.HOUR_OF_DAY] = notificationDate.hours
                calendar[Calendar.MINUTE] = notificationDate.minutes

                val repeatInterval: Long = when (recurring) {
                    "weekly" -> AlarmManager.INTERVAL_DAY * 7
                    "every_two_weeks" -> AlarmManager.INTERVAL_DAY * 14
                    "every_four_weeks" -> AlarmManager.INTERVAL_DAY * 28
                    else -> 0
                }

                if (repeatInterval > 0) {
                    // Because it uses the same PendingIntent, AlarmManager replaces the exact
                    // alarm set above with this repeating one.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, repeatInterval, pendingIntent)
                }

                promise.resolve(true)
            } catch (e: Exception) {
                // Any exception is recorded with its cause and passed to JS as a rejection.
                CrashLogger.recordNonFatal(Throwable("Failed to add calendar notification", e), null)
                promise.reject(e)
            }
        }

        @ReactMethod
        fun getTraining(trainingId: String, promise: Promise?) {
            getTrainingAsync(trainingId) { training ->
                if (training != null) {
                    promise?.resolve(jsonConverter.encodeToString(training))
                } else {
                    promise?.reject(Throwable("Training not found"))
                }
            }
        }

        @ReactMethod
        fun getTrainingTransitions(trainingId: String, promise: Promise?) {
            val trainingFallbackCallback = { _: TrainingRecord? ->
                promise?.reject(Throwable("Training not found"))
            }

            getTrainingAsync(trainingId) { training ->
                if (training == null) {
                    promise?.reject(Throwable("Training not found"))
                } else {
                    getStrides(trainingId) { strides ->
                        training.transitionData = GaitTransitionCounter().fromStrideSegments(listOf(strides))
                        promise?.resolve(Arguments.makeNativeMap(training.transitionData))
                    }
                }
            }
        }

        /**
         * Appends the gait change to the record read from storage, writes it back, and resolves
         * with that training's user id. The promise also resolves, with "", when no training matches; it
         * rejects only when there is no current activity.
         */
        @ReactMethod
        fun addTrainingGaitChange(trainingId: String, from: Double, to: Double, originalGait: Int, updatedGait: Int, promise: Promise) {
            // Captured before the asynchronous lookup so that the save uses this screen's context
            // even if another screen is in front by the time it runs.
            val currentActivity = currentActivity

            currentActivity ?: run {
                promise.reject(Throwable())
                return
            }

            // The change is built up front; only the matching record read from storage is
            // modified.
            val addedGaitChange = GaitChange(
                from,
                to,
                originalGait,
                updatedGait
            )

            var userId = ""
            getTrainingAsync(trainingId) { training ->
                if (training != null) {
                    training.gaitChanges.add(addedGaitChange)
                    // Saved under the training's own id, overwriting the stored record with the
                    // added change; this runs on the lookup's background coroutine.
                    TrainingStorage(currentActivity).saveTraining(training, training.id)
                    userId = training.user ?: ""
                }

                promise.resolve(userId)
            }
        }

        @ReactMethod
        fun presentLikeList(params: ReadableMap) {
            val activity = currentActivity
            val intent = Intent(activity, LikeList::class.java)
            if (params.hasKey("postId") && params.hasKey("ownerId")) {
                intent.putExtra("postId", params.getString("postId"))
                intent.putExtra("ownerId", params.getString("ownerId"))
            }
            if (params.hasKey("reactions")) {
                intent.putExtra("reactions", Arguments.toBundle(params.getMap("reactions")))
            }
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToSelectDate(params: ReadableMap) {
            val activity = currentActivity
            val intent = Intent(activity, CalendarSelectDate::class.java)
            intent.putExtra("params", Arguments.toBundle(params))
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun hasPremium(promise: Promise) {
            promise.resolve(PremiumCache.instance.currentPremiumState?.hasPremium ?: false)
        }

        @ReactMethod
        fun setAddItemNextButtonEnabled(enabled: Boolean) {
            val activity = (currentActivity as? CalendarAddItem)
            if (activity != null) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        activity.setNextEnabled(enabled)
                    }

                })
            }
        }

        @ReactMethod
        fun presentCalendarItemTypeSelector() {
            val activity = currentActivity
            val intent = Intent(activity, CalendarItemTypeSelector::class.java)
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun enableSelectMultipleTrainingTypes() {
            (currentActivity as? SelectTraining)?.enableMultipleChoice()
        }

        @ReactMethod
        fun navigateToQRCode() {
            val activity = currentActivity
            activity?.startActivity(Intent(activity, QRCodeScanActivity::class.java))
        }

        @ReactMethod
        fun setLiveTracking(liveTrackingEnabled: Boolean) {
            val pubnub = LiveTrackingSettings
            pubnub.setEnabled(liveTrackingEnabled)
        }


        /**
         * The resubscription offer and the intro buy through their own screens. Otherwise ignored
         * unless PremiumActivity is in front, someone is signed in and billing is ready.
         */
        @ReactMethod
        fun purchasePremiumClicked(id: String) {
            (currentActivity as? ResubscriptionOfferActivity)?.buyProduct(id)
            (currentActivity as? SimpleIntroActivity)?.startPurchase(id)
            // Shadows the property with the PremiumActivity cast. The purchase reason comes from
            // that screen's "reason_id" extra; unknown or missing ids fall back to
            // SubscriptionReason.Unknown. Nothing happens when purchaseManager is null.
            val currentActivity = currentActivity as? PremiumActivity
            if (currentActivity != null) {
                val userId = FirebaseAuth.getInstance().currentUser?.uid
                if (userId != null && currentActivity.canPurchase) {
                    CrashLogger.log("User Tries to buy$userId")
                    CrashLogger.log("Product is $id")
                    currentActivity.purchaseManager?.launchPurchaseFlow(currentActivity, id, userId, SubscriptionReason.findById(currentActivity.intent.getStringExtra("reason_id") ?: "") ?: SubscriptionReason.Unknown)
                }
            }
        }

        @ReactMethod
        fun trackSegmentScreen(screenId: String, values: ReadableMap?) {
            val screen = SegmentAnalyticsScreen.findByName(screenId)
            if (screen != null) {
                screen.trackScreen(values?.toHashMap())
            } else {
                reportUnknownAnalyticsId(this)
            }
        }

        @ReactMethod
        fun getLocalData(promise: Promise) {
            val localData = Arguments.createMap()

            val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
            localData.putString("locale", locales.get(0).toString())
            localData.putString("language", AppConfig.getLanguageCode().lowercase())
            localData.putString("distanceUnit", DistanceLongUnit.chosen().reactId())
            localData.putString("weightUnit", WeightUnit.chosen().reactId())
            localData.putString("speedUnit", SpeedUnit.chosen().reactId())
            localData.putString("temperatureUnit", TemperatureUnit.chosen().reactId())
            localData.putString("timeFormat", getTimeFormat())
            localData.putBoolean("isNordic", AppConfig.isNordicLocale())
            localData.putMap("activeHorse", horseToMap(null))
            localData.putString("activeHorseId", ActiveHorsesHandler.getInstance().getActiveHorse()?.id)
            promise.resolve(localData)
        }

        @ReactMethod
        fun interruptTrainingWithNewData(screen: String) {
            val intent = InterruptTrainingActivity.newIntent(reactApplicationContext, screen)
            currentActivity?.startActivity(intent)
            currentActivity?.finish()
        }

        @ReactMethod
        fun navigateToGoalsFromCoachingTemplate() {
            val activity = currentActivity
            val intent = Intent(activity, GoalsActivity::class.java)
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun showProgressHUD(text: String) {
            currentActivity?.let {
                progressHud = ProgressDialog(it)
                progressHud?.show()
            }
        }

        /**
         * Shared lookup for the training-based bridge methods. On a Default-dispatcher coroutine
         * it parses every unsynced training file and passes the first record whose id matches, or
         * null. The callback runs on that background thread, so callers must not touch views from
         * it. Every call reparses all files.
         */
        fun getTrainingAsync(
            trainingId: String,
            onGetTrainingDone: (TrainingRecord?) -> Unit
        ) {
            CoroutineScope(Dispatchers.Default).launch {
                val localStorage = LocalFileStorage(App.instance)
                val reader = TrainingFileReader()
                val newTrainingRecord = localStorage.getUnsyncedFilesOfType(StorageFileType.Training)
                    .mapNotNull { file -> reader.parseTrainingFile(file) }
                    .firstOrNull { it.id == trainingId }

                onGetTrainingDone(newTrainingRecord)
            }
        }

        /**
         * Chains a second coroutine after the lookup; a missing training or a null result from the
         * repository becomes an empty list, so the callback always receives a list.
         */
        private fun getStrides(
            trainingId: String,
            callback: (List<Stride>) -> Unit
        ) {
            getTrainingAsync(trainingId) { training ->
                CoroutineScope(Dispatchers.Default).launch { callback(training?.let { store.loadGaitAdjustedStrides(it) }.orEmpty()) }
            }
        }

        @ReactMethod
        fun logSegmentEvent(eventId: String, values: ReadableMap?) {
            val event = SegmentAnalyticsEvent.values().firstOrNull {
                it.id == eventId
            }
            if (event != null) {
                event.trackEvent(values?.toHashMap())
            } else {
                reportUnknownAnalyticsId(this)
            }
        }

        @ReactMethod
        fun setSelectDateNextButtonEnabled(enabled: Boolean) {
            val activity = (currentActivity as? CalendarSelectDate)
            if (activity != null) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        activity.setNextEnabled(enabled)
                    }

                })
            }
        }

        @ReactMethod
        fun pickImages() {
            val activity = (currentActivity as? CalendarEditItem)
            if(activity != null) {
                activity.runOnUiThread(Runnable {
                    activity.imagePicker.show()
                })
            }
        }

        @ReactMethod
        fun finishEditingCalendarItem() {
            popToRootScreen()
        }

        @ReactMethod
        fun finishEditingCalendarItemAndSeekToDate(dateToSeek: String? = null) {
            dateToSeek?.let { sendEvent(reactApplicationContext, "onAddItem", it) }
            finishEditingCalendarItem()
        }

        @ReactMethod
        fun setTrendsSelectPeriodNextButtonEnabled(enabled: Boolean) {
            val activity = (currentActivity as? SelectPeriodActivity)
            if (activity != null) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        activity.setNextEnabled(enabled)
                    }

                })
            }
        }

        @ReactMethod
        fun finishAddingCalendarItem() {
            popToRootScreen()
        }

        @ReactMethod
        fun finishAddingCalendarItemAndSeekToDate(dateToSeek: String? = null) {
            dateToSeek?.let {
                sendEvent(reactApplicationContext, "onAddItem", it)
            }
            finishAddingCalendarItem()
        }

        @ReactMethod
        fun navigateToEditItem(params: ReadableMap) {
            val intent = Intent(currentActivity, CalendarEditItem::class.java)
            intent.putExtra("params", Arguments.toBundle(params))
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun presentEditItem(params: ReadableMap) {
            navigateToEditItem(params)
        }

        @ReactMethod
        fun navigateToAddItem(map: ReadableMap) {
            val activity = currentActivity
            val intent = Intent(activity, CalendarAddItem::class.java)
            intent.putExtra("params", Arguments.toBundle(map))
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToFullScreenVideo(uri: String, videoOrPic: Boolean) {
            val activity = currentActivity
            val intent = Intent(activity, FullscreenVideoImageActivity::class.java)
            intent.putExtra("uri", uri)
            intent.putExtra("videoOrPic", videoOrPic)
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToCalendarFromCoachingTemplate() {
            val activity = currentActivity
            val intent = Intent(activity, TabActivity::class.java)

            if(FeatureFlag.CALENDAR_SWITCH_PLACE.enabled()) {
                intent.putExtra(
                    "intent_chosen_tab", TabFragment.TRENDS.tag
                )
                val calendarIntent = Intent(currentActivity, CalendarActivity::class.java)
                currentActivity?.startActivity(intent)
                currentActivity?.startActivity(calendarIntent)

            } else {
                intent.putExtra(
                    "intent_chosen_tab",
                    TabFragment.CALENDAR.tag
                )
                currentActivity?.startActivity(intent)
            }
        }

        @ReactMethod
        fun navigateToAddPost() {
            val activity = currentActivity
            val intent = Intent(activity, AddPostReactActivity::class.java)
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToAddStable() {
            val activity = currentActivity
            val intent = Intent(activity, StableChooseActivity::class.java)
            intent.putExtra("is_add_stable", true)
            currentActivity?.startActivityForResult(intent, 20402)
        }

        @ReactMethod
        fun navigateToBuyScreen(subscriptionReason: String, promise: Promise? = null) {
            if ((SubscriptionReason.findById(subscriptionReason) ?: SubscriptionReason.Unknown) == SubscriptionReason.Unknown) {
                CrashLogger.recordNonFatal(
                    Throwable("[!] Invalid reason to open buy screen"),
                    mapOf("reason" to subscriptionReason)
                )
            }
            SegmentAnalyticsEvent.SubscriptionPromotionShown.trackEvent(hashMapOf("reason" to subscriptionReason))
            navigateToBuyScreenWithParams(null, subscriptionReason, promise)
        }

        @ReactMethod
        fun navigateToBuyScreenWithParams(params: ReadableMap? = null, subscriptionReason: String, promise: Promise? = null) {
            val activity = currentActivity ?: return
            if (promise != null) {
                buyScreenPromise = promise
            }
            // The first matching screen type decides the entry point; a screen matching none gives
            // null.
            val openedFrom: OpenedFrom? = when (activity) {
                is IntroActivity -> {
                    OpenedFrom.OpenedFromIntro
                }
                is LiveTrackingSettingsActivity -> {
                    OpenedFrom.OpenedFromLiveTracking
                }
                is CalendarSelectDate -> {
                    OpenedFrom.OpenedFromCalendar
                }
                is TabActivity -> {
                    when(activity.selectedItemId) {
                        TabFragment.SOCIAL.barItemViewId -> OpenedFrom.OpenedFromFeed
                        TabFragment.PROFILE.barItemViewId -> OpenedFrom.OpenedFromUserProfile
                        else -> null
                    }
                }
                else -> null
            }
            val reason = SubscriptionReason.findById(subscriptionReason) ?: SubscriptionReason.Unknown
            val intent = PremiumActivity.createIntent(reactApplicationContext, reason, openedFrom, params?.let { Arguments.toBundle(it)})
            currentActivity?.startActivityForResult(intent, 123)
        }

        @ReactMethod
        fun navigateToComments(map: ReadableMap) {
            val activity = currentActivity
            val intent = Intent(activity, CommentSocialActivity::class.java)
            intent.putExtra("postContentMap", Arguments.toBundle(map))
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToFindFriends() {
            SegmentAnalyticsEvent.FindFriendsStarted.trackEvent()
            val activity = currentActivity
            val intent = Intent(activity, FindFriendsActivity::class.java)
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToLiveTracking(map: ReadableMap) {
            val activity = currentActivity
            val intent = Intent(activity, LiveTrackingActivity::class.java)
            intent.putExtra("postContentMap", Arguments.toBundle(map))
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToMapApp(lat: Double, lon: Double) {
            val gmmIntentUri = Uri.parse("geo:0,0?q=$lat,$lon")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")

            if(mapIntent.resolveActivity(App.instance.packageManager) != null) {
                currentActivity?.startActivity(mapIntent)
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=$lat,$lon"))

                currentActivity?.startActivity(intent)
            }
        }

        @ReactMethod
        fun navigateToSelectPeriod() {
            val activity = currentActivity
            val intent = Intent(activity, SelectPeriodActivity::class.java)
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToStable(params: ReadableMap) {
            val activity = currentActivity
            val intent = Intent(activity, StableProfileActivity::class.java)
            Arguments.toBundle(params)?.let {
                intent.putExtras(it)
            }
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToTimelineGroupDetails(params: ReadableMap) {
            val activity = currentActivity
            val intent = Intent(activity, TimelineGroupDetailsActivity::class.java)
            intent.putExtra("params", Arguments.toBundle(params))
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToTimelineDetails(params: ReadableMap) {
            val activity = currentActivity
            val intent = Intent(activity, TimelineDetailsActivity::class.java)
            intent.putExtra("params", Arguments.toBundle(params))
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToTrainingMap(params: ReadableMap) {
            val activity = currentActivity
            val intent = Intent(activity, TrainingMapActivity::class.java)
            intent.putExtra("params", Arguments.toBundle(params))
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToTrainingSummary(trainingId: String, isTrainingOwner: Boolean) {
            val activity = currentActivity
            val intent = Intent(activity, TrainingSummaryActivity::class.java)
            intent.putExtra("trainingId", trainingId)
            intent.putExtra("isTrainingOwner", isTrainingOwner)
            intent.putExtra("actionBarDisabled", currentActivity is SharedFeed)
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToTrainingDetails(trainingId: String, gaitlessFlags: ReadableArray?) {
            val activity = currentActivity
            val intent = Intent(activity, TrainingDetailsActivity::class.java)
            intent.putExtra("trainingId", trainingId)
            intent.putExtra("gaitlessFlags", gaitlessFlags?.toArrayList())
            currentActivity?.startActivity(intent)
        }


        @ReactMethod
        fun navigateToTrainingTimeline(trainingId: String) {
            val activity = currentActivity
            val intent = Intent(activity, TrainingTimelineActivity::class.java)
            intent.putExtra("trainingId", trainingId)
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToUserProfile(userId: String) {
            val activity = currentActivity
            val intent = Intent(activity, UserProfileActivity::class.java)
            intent.putExtra("userID", userId)
            currentActivity?.startActivity(intent)
        }

        @ReactMethod
        fun navigateToUserNotifications() {
            val activity = currentActivity
            val intent = Intent(activity, NotificationActivity::class.java)
            currentActivity?.startActivity(intent)
        }

        /**
         * Before Android 10, without the storage permission this only requests it, with request
         * code 17, and opens nothing. The share screen opens on a later call once the permission
         * is granted.
         */
        @ReactMethod
        fun navigateToShareTraining(trainingId: String, horseId: String?, rawGaitlessFlags: ReadableArray?) {
            val writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(reactApplicationContext, writePermission) != PackageManager.PERMISSION_GRANTED) {
                val activity = currentActivity
                if (activity != null) {
                    // With no activity in front the permission is not requested either, so the
                    // call does nothing.
                    ActivityCompat.requestPermissions(activity, arrayOf(writePermission), 17)
                }
            } else {
                // From Android 10 on, no storage permission is checked and the share screen opens
                // directly.
                val gaitlessFlags = rawGaitlessFlags?.toArrayList()
                val activity = currentActivity
                val intent = Intent(activity, ImagesActivity::class.java)
                intent.putExtra("isShare", true)
                intent.putExtra("trainingId", trainingId)
                intent.putExtra("horseId", horseId)
                intent.putExtra("gaitlessFlags", gaitlessFlags)
                currentActivity?.startActivity(intent)
            }
        }

        @ReactMethod
        fun showIconInfo(message: String) {
            currentActivity?.let {
                val alertDialog: AlertDialog =
                    AlertDialog.Builder(it).setTitle(null).setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(it.getString(R.string.general_ok), null)
                        .create()
                alertDialog.show()
            }
        }

        @ReactMethod
        fun showPermissionDenialDialog(key: String) {
            currentActivity?.let {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.READ_CONTACTS)) {
                    val message = it.getString(R.string.general_permission_denial_message, key.lowercase())
                    val alertDialog = AlertDialog.Builder(it)
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(
                            R.string.permission_huawei_action_settings,
                            OpenSettingsClickListener(it)
                        )
                        .setNegativeButton(
                            R.string.general_cancel,
                            DismissClickListener
                        )
                        .create()
                    alertDialog.show()
                }
            }
        }

        @ReactMethod
        fun getActiveHorse(promise: Promise) {
            promise.resolve(horseToMap(null))
        }

        @ReactMethod
        fun coRiderSelector(horseId: String?, selectedCoRiderId: String?, promise: Promise) {
            currentActivity?.let {
                if (it is CalendarEditItem) {
                    it.runOnUiThread {
                        val completeCoRider = { coRider: UserProfile? ->
                            promise.resolve(encodeCoRiderProfile(coRider))
                        }

                        DataCache.instance.userData?.let { owner ->
                            val myProfile = SelectableUser(owner.id, owner.picture, it.getString(R.string.calendar_me))

                            val builder = UserPickerDialogBuilder(it, arrayListOf(myProfile))

                            val alertDialog = builder.build(selectedCoRiderId, R.drawable.ic_rider_profile, UserSelectionListener(completeCoRider))

                            // The screen's rider list is emptied before a new profile query
                            // starts.
                            it.users.clear()

                            alertDialog.let { nonNullAlertDialog ->
                                horseId?.let { coRiderHorseId ->
                                    FirebaseFirestore.getInstance().collection("profiles")
                                        .whereEqualTo("horses.$coRiderHorseId", true).get()
                                        .addOnSuccessListener(CoRiderProfilesListener(it, nonNullAlertDialog))
                                }
                            }
                        }
                    }
                }
            }
        }

        @ReactMethod
        fun onBottomSheetDismissed(screen: String) {
            currentActivity?.let {
                if (screen == "MembershipView") {
                    if (it is PremiumActivity) {
                        SegmentAnalyticsScreen.SubscriptionPromotion.trackScreen()
                    }
                }
            }
        }

        @ReactMethod
        fun setNoMovementAlarm(noMovementAlarmEnabled: Boolean) {
            val featureFlag = FeatureFlag.NO_MOVEMENT_ALARM
            featureFlag.setShow(noMovementAlarmEnabled)
            AppPrefs.noMovementNotificationEnabled = noMovementAlarmEnabled
        }


        /**
         * Starts the root screen rather than finishing back to it: CalendarActivity when
         * CALENDAR_SWITCH_PLACE is on, otherwise the intent from TabActivity.newIntent. With no
         * activity nothing happens.
         */
        private fun popToRootScreen() {
            val activity = currentActivity
            if (activity != null) {
                val intent = if (FeatureFlag.CALENDAR_SWITCH_PLACE.enabled()) {
                    Intent(activity, CalendarActivity::class.java)
                } else {
                    TabActivity.newIntent(activity)
                }
                activity.startActivity(intent)
            }
        }

        /**
         * Builds the same keys as toProfileMap; used to resolve coRiderSelector's promise.
         */
        private fun encodeCoRiderProfile(profile: UserProfile?): WritableMap? {
            return if (profile != null) {
                Arguments.createMap().apply {
                    putString("firstName", profile.firstName)
                    putString("avatar", profile.picture)
                    putString("lastName", profile.lastName)
                    putString("id", profile.id)
                }
            } else null
        }

        private fun formatSharedHorses(horses: List<Horse>): WritableArray {
            val formattedHorses = Arguments.createArray()
            for (horse in horses) {
                val map = Arguments.createMap()
                map.putString("id", horse.id)
                map.putString("picture", horse.picture)
                formattedHorses.pushMap(map)
            }
            return formattedHorses
        }

        private fun getFullName(firstName: String?, lastName: String?): String {
            if (firstName != null && firstName != "") {
                return if (lastName != null) "$firstName $lastName" else firstName
            }
            return currentActivity?.getString(R.string.user_profile_someone) ?: ""
        }

        @ReactMethod
        fun navigateToSelectFriend(params: ReadableMap) {
            val activity = currentActivity
            val intent = Intent(activity, SelectFriendActivity::class.java)
            intent.putExtra("params", Arguments.toBundle(params))
            currentActivity?.startActivity(intent)
        }


        @ReactMethod
        fun dismissScreen(data: String? = null) {
            data?.let { eventName -> sendEvent(reactApplicationContext, "onAddItem", eventName) }
            val activity = reactApplicationContext.currentActivity

            // Each check rereads the screen in front instead of using the activity captured above.
            if(reactApplicationContext.currentActivity is SelectTraining) {
                pendingSelectPromise?.let {
                    it.resolve(null)
                    pendingSelectPromise = null
                }
            }

            if (reactApplicationContext.currentActivity !is TabActivity) {
                val intent = Intent()
                intent.putExtra("tab", data)
                activity?.setResult(20458, intent)
                activity?.finish()
            }

            if (activity is SelectTraining) {
                activity.finish()
            }
        }

        @ReactMethod
        fun setChatId(id: String) {
            val activity = currentActivity
            activity?.let {
                if (activity is ChatActivity) {
                    activity.runOnUiThread(Runnable {
                        activity.setActiveChat(id)
                    })
                }
            }
        }

        @ReactMethod
        fun popScreen() {
            val activity = currentActivity
            activity?.finish()
        }

        @ReactMethod
        fun scheduleTrainingSummaryReload() {
            val activity = currentActivity
            if (activity != null) {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent().apply {
                    action = "TrainingSummaryActivity\$ResponseReceiver.MyMessage"
                    addCategory(Intent.CATEGORY_DEFAULT)
                })
            }
        }

        /**
         * The first call after the screen opens is skipped; every later call reloads the
         * training.
         */
        @ReactMethod
        fun reloadTrainingSummary() {
            val activity = currentActivity
            if (activity is TrainingSummaryActivity) {
                val trainingSummaryActivity = activity as TrainingSummaryActivity
                trainingSummaryActivity.reloadTraining()
            }
        }


        @ReactMethod
        fun logEvent(event: String, params: ReadableMap) {
        }

        /**
         * Reflects the device's 24-hour setting as the string "24" or "12".
         */
        private fun getTimeFormat() : String {
            return if (DateFormat.is24HourFormat(reactApplicationContext)) {
                "24"
            } else {
                "12"
            }
        }

        @ReactMethod
        fun presentCalendarMonthlyOverview(params: ReadableMap) {
            val activity = currentActivity
            val intent = Intent(activity, CalendarMonthlyOverviewActivity::class.java)
            intent.putExtra("params", Arguments.toBundle(params))
            currentActivity?.startActivity(intent)
        }

        /**
         * Overload for native callers that hold their own context; it sends the same payload as
         * the bridge method below. The user id is null when nobody is signed in.
         */
        fun useCalendarFetcherService(context: ReactContext?, horseId: String?) {
            sendEvent(
                context,
                "useCalendarFetcherService",
                Arguments.createMap().apply {
                    putString("userId", FirebaseAuth.getInstance().currentUser?.uid)
                    putString("horseId", horseId)
                }
            )
        }

        @ReactMethod
        fun useCalendarFetcherService(horseId: String?) {
            sendEvent(
                reactApplicationContext,
                "useCalendarFetcherService",
                Arguments.createMap().apply {
                    putString("userId", FirebaseAuth.getInstance().currentUser?.uid)
                    putString("horseId", horseId)
                }
            )
        }

        /**
         * Emits only when the context exists, the name is listed in jsEventNames and the JS
         * instance is running. Any failed condition is reported as a non-fatal with the event
         * name, under the same message, even when the cause is an unlisted name. params must be a
         * bridge-compatible value such as a String, a WritableMap or null.
         */
        fun sendEvent(context: ReactContext?, eventName: String, params: Any?) {
            if (context != null && jsEventNames.contains(eventName) && context.hasActiveCatalystInstance()) {
                println("Sending event $eventName")
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
                return
            }
            CrashLogger.recordNonFatal(
                Throwable("Unable to sendEvent to JS when no active catalyst instance found"),
                mapOf("eventName" to eventName)
            )
        }

        @ReactMethod
        fun onCalendarFetcherFinished(plannedCalendarItem: ReadableMap?) {
            currentActivity?.let {
                val intent = Intent().apply {
                    if (!(plannedCalendarItem == null)) {
                        putExtra("calendarItem", Arguments.toBundle(plannedCalendarItem))
                    }
                    action = "CalendarFetcherReceiver"
                    addCategory(Intent.CATEGORY_DEFAULT)
                }

                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }
        }

        @ReactMethod
        fun onTrainingDetailsFetcherFinished(
            requestId: String,
            isBadGPS: Boolean,
            isDrivingTraining: Boolean,
            isWatchTraining: Boolean
        ) {
            currentActivity?.let {
                val intent = Intent().apply {
                    action = "TrainingDetailsActivity\$ResponseReceiver.MyMessage"
                    addCategory(Intent.CATEGORY_DEFAULT)
                    putExtra("requestId", requestId)
                    putExtra("isBadGPS", isBadGPS)
                    putExtra("isDrivingTraining", isDrivingTraining)
                    putExtra("isWatchTraining", isWatchTraining)
                }

                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }
        }

        @ReactMethod
        fun seekToDate(dateToSeek: String) {
            sendEvent(reactApplicationContext, "onSeekToDate", dateToSeek)
            popToRootScreen()
        }

        @ReactMethod
        fun selectMedicalType(medicalType: String?, promiseRecieved: Promise?) {
            val activity = currentActivity
            val intent = Intent(activity, SelectMedical::class.java)
            intent.putExtra("medicalType", medicalType)
            currentActivity?.startActivity(intent)

            pendingSelectPromise = promiseRecieved
        }

        @ReactMethod
        fun medicalTypeWasSelected(medicalType: String) {
            if (reactApplicationContext.currentActivity is SelectMedical) {
                (currentActivity as? SelectMedical)?.let { activity ->
                    if (!activity.resultSent) {
                        activity.resultSent = true
                        val intent = Intent()
                        intent.putExtra("medicalType", medicalType)
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    }
                }
                pendingSelectPromise?.resolve(medicalType)
                pendingSelectPromise = null
            }
        }

        @ReactMethod
        fun startRiding(
            trainingTypeIds: ReadableArray,
            plannedTrainingId: String?,
            horseId: String?,
            note: String?,
            calendarRecurringId: String?,
            trainingImages: ReadableArray?,
            callback: Callback?
        ) {
            val activity = currentActivity!!
            activity.runOnUiThread {
                activity.startActivity(TabActivity.createTrainingIntent(
                    activity,
                    horseId,
                    ArrayList(trainingTypeIds.toArrayList().map { it.toString() }),
                    plannedTrainingId,
                    note,
                    calendarRecurringId,
                    trainingImages?.toArrayList()?.map { it.toString() }?.let { ArrayList(it) },
                    null,
                    null
                ))
            }
        }

        @ReactMethod
        fun hideProgressHUD() {
            progressHud?.hide()
        }

        @ReactMethod
        fun navigateToIntro() {
            val activity = currentActivity
            val intent = Intent(activity, IntroActivity::class.java)
            currentActivity?.startActivityForResult(intent, 20459)
        }

        @ReactMethod
        fun trendsSelectPeriod(start: String, end: String, isTotal: Boolean) {
            val trendsActivity = currentActivity

            var newStartDate = start.getDateFromString()
            val map = Arguments.createMap()

            val currentHorse = ActiveHorsesHandler.getInstance().getActiveHorse()
            currentHorse?.createAtAsDateTime()?.let {
                if (isTotal) {
                    newStartDate = it
                }
            }

            map.putString("start", newStartDate.toDate().navigatorDate())
            map.putString("end", end)
            map.putBoolean("isTotal", isTotal)

            sendEvent(reactApplicationContext, "trendsPeriodChanged", map)
            if (trendsActivity is SelectPeriodActivity) {
                trendsActivity.finish()
            }

            val newEndDate = end.getDateFromString()

            // The period is stored before the listeners run, so each sees the new value both on
            // the manager and as the argument.
            val activeTrainingManager = ActiveTrainingsManager.getOrCreate()
            activeTrainingManager.period = if (isTotal) TrendsPeriod.Total else TrendsPeriod.Custom
            for (callback in activeTrainingManager.weeklyListeners) {
                callback.invoke(newStartDate, newEndDate, activeTrainingManager.period)
            }
        }

        @ReactMethod
        fun addTrainingManually(
            calendarId: String?,
            horseId: String?,
            note: String?,
            dateTime: String?,
            trainingTypeIds: ReadableArray,
            calendarRecurringId: String?,
            trainingImages: ReadableArray?,
            callback: Callback
        ) {
            manualTrainingCallback = callback
            val intent = Intent(currentActivity, AddManualTrainingActivity::class.java)

            val ids = Arguments.createArray()
            for (id in trainingTypeIds.toArrayList()) {
                ids.pushString(id.toString())
            }

            val map = Arguments.createMap()

            map.putString("plannedTrainingId", calendarId)
            map.putArray("trainingTypeIds", ids)
            map.putString("horseId", horseId)
            map.putString("note", note)
            map.putString("dateTime", dateTime)
            map.putString("calendarRecurringId", calendarRecurringId)

            trainingImages?.let {
                val paths = Arguments.createArray()

                for (path in trainingImages.toArrayList()) {
                    paths.pushString(path.toString())
                }

                map.putArray("trainingImages", paths)
            }


            intent.putExtra("bundle", Arguments.toBundle(map))
            currentActivity?.startActivityForResult(
                intent,
                20456
            )
        }

        @ReactMethod
        fun selectTraining(
            trainingTypeIds: ReadableArray,
            plannedTrainingId: String?,
            horseId: String?,
            note: String?,
            calendarRecurringId: String?,
            trainingSketch: ReadableArray?
        ) {
            if (reactApplicationContext.currentActivity is SelectTraining) {
                (currentActivity as? SelectTraining)?.let { activity ->
                    if (!activity.resultSent) {
                        activity.resultSent = true
                        val intent = Intent()

                        // Optional values become extras only when present, while the note is
                        // always added, possibly as null.
                        plannedTrainingId?.let { intent.putExtra("plannedTrainingId", it) }
                        calendarRecurringId?.let { intent.putExtra("calendarRecurringId", it) }

                        intent.putExtra("NoteWriten", note)

                        horseId?.let { intent.putExtra("horseId", it) }

                        val stringIds = ArrayList<String>().apply {
                            for (id in trainingTypeIds.toArrayList()) {
                                add(id.toString())
                            }
                        }
                        intent.putStringArrayListExtra("trainingTypeIds", stringIds)

                        // An absent sketch array still produces an empty list extra, never a
                        // missing one.
                        val stringSketches = ArrayList<String>().apply {
                            trainingSketch?.let {
                                for (sketch in it.toArrayList()) {
                                    add(sketch.toString())
                                }
                            }
                        }
                        intent.putStringArrayListExtra("trainingSketch", stringSketches)

                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    }
                }
                val trainingMap = Arguments.createMap()
                val selectedTrainings = Arguments.createMap()
                if (trainingTypeIds.toArrayList().size != 0) {
                    selectedTrainings.putBoolean(trainingTypeIds.toArrayList()[0].toString(), true)
                    trainingMap.putMap("trainingTypeIds", selectedTrainings)
                    trainingMap.putString("plannedTrainingId", plannedTrainingId)
                    trainingMap.putString("horseId", horseId)
                    trainingMap.putString("note", note)

                    calendarRecurringId?.let {
                        trainingMap.putString("calendarRecurringId", it)
                    }
                    trainingSketch?.let { sketch ->
                        trainingMap.putArray("trainingSketch", Arguments.createArray().apply {
                            for (sketchItem in sketch.toArrayList()) {
                                pushString(sketchItem.toString())
                            }
                        })
                    }
                }

                // Resolved on every call while SelectTraining is in front, even when the screen
                // result was already sent.
                pendingSelectPromise?.resolve(trainingMap)
                pendingSelectPromise = null
            }
        }

        @ReactMethod
        fun selectHorse(selectedHorseId: String?, allowStables: Boolean, promise: Promise) {
            val activity = currentActivity ?: return
            selectHorsePromise = promise
            activity.runOnUiThread(Runnable {
                if (ActiveHorsesHandler.getInstance().getHorses().isNotEmpty()) {
                    // Handles a picked row: a horse resolves with its map, while a stable opens
                    // SharedHorsesSelectorActivity and leaves the promise open.
                    val chosenHorse = { result: HorseListAdapter.HorseListAdapterValue ->
                        var map: WritableMap? = null
                        when (result.type) {
                            HorseListAdapter.RowType.HORSE -> {
                                val horse = result.data as? Horse
                                map = if (horse != null) {
                                    Arguments.createMap().apply {
                                        putString("name", horse.name)
                                        putString("picture", horse.picture)
                                        putString("category", horse.category)
                                        putString("id", horse.id)
                                        putString("ownerId", horse.ownerId)
                                        putInt("type", horse.type ?: 0)
                                    }
                                } else null

                                // Runs after the map is built, for horse rows only.
                                HorseSelectionHelper.onHorseChosen(activity)
                            }
                            HorseListAdapter.RowType.STABLE -> {
                                (result.data as? Stable)?.let {

                                        stable ->
                                    val stableId = stable.id
                                    stableId?.let {
                                        val intent = Intent(
                                            activity,
                                            SharedHorsesSelectorActivity::class.java
                                        )
                                        intent.putExtra("STABLE_ID", stableId)
                                        activity.startActivity(intent)
                                    }
                                }
                            }
                            else -> {
                            }
                        }

                        if (result.type != HorseListAdapter.RowType.STABLE) {
                            // For every row type other than a stable, JS is first told local data
                            // changed, then the promise resolves with the horse map or null.
                            sendEvent(reactApplicationContext, "localDataChanged", null)
                            if (map != null) {
                                promise.resolve(map)
                            } else {
                                promise.resolve(null)
                            }
                        }
                    }
                    val horsePicker = HorsePickerCallback(activity, chosenHorse, allowStables, selectedHorseId)
                    val ownerId = FirebaseAuth.getInstance().currentUser?.uid

                    // An empty tag list is handed to the listener along with the picker callback.
                    val imageTags = ArrayList<Any>()

                    if (ownerId != null) {
                        PublicUserData.documentRef(ownerId).get().addOnSuccessListener(
                            PublicUserDataListener(imageTags, allowStables, activity, horsePicker)
                        )
                    }
                } else {
                    // The no-horse dialog's cancel and add actions are handled by their listeners;
                    // this branch only tracks the screen and shows the dialog.
                    val noHorseDialog = Dialog(activity)
                    noHorseDialog.setContentView(R.layout.list_item_no_horse)
                    noHorseDialog.setOnCancelListener(NoHorseCancelListener(activity))

                    val addLayout = noHorseDialog.findViewById<LinearLayout>(R.id.no_horse_view_add)
                    addLayout.setOnClickListener(AddHorseClickListener(
                        activity,
                        noHorseDialog
                    ))

                    SegmentAnalyticsScreen.SelectHorse.trackScreen()

                    noHorseDialog.show()
                }
            })
        }
    }

    /**
     * Receives the chooser's broadcast after a GPX export target is picked and tracks it. Distance
     * and duration are rounded to whole numbers, e.g. 1234.6 becomes 1235, and missing extras
     * count as 0.
     */
    class GPXSavingResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val trainingId = intent.getStringExtra("trainingId")
            val date = intent.getStringExtra("trainingDate")
            val distance = intent.getDoubleExtra("distance", 0.0)
            val duration = intent.getDoubleExtra("duration", 0.0)

            val params = hashMapOf(
                "training_id" to trainingId,
                "training_date" to date,
                "distance" to distance.roundToInt(),
                "duration" to duration.roundToInt(),
            )

            SegmentAnalyticsEvent.GPXExported.trackEvent(params)
        }
    }

    /**
     * Each module instance created here belongs to this package instance, so all of them share its
     * repository and dialog reference.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return ArrayList<NativeModule>().apply {
            add(ReactCommunicatorModule(reactContext))
            add(NativeNavigationModule(reactContext))
            add(TrainingReactModule(reactContext))
            add(ImageUploadModule(reactContext))
        }
    }

    /**
     * The package supplies no native views, only modules.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return Collections.emptyList()
    }
}
