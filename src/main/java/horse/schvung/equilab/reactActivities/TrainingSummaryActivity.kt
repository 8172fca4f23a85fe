/*
 * Shows one training inside a React Native view and keeps a toolbar menu of owner or non-owner
 * actions in step with the stored training. onCreate reads the intent extras, works out whether
 * new achievements should be calculated, starts the React app, registers a local broadcast
 * receiver and opens pending challenge celebrations. While resumed, a Firestore snapshot listener
 * and the reloadPending flag both feed fresh Training objects into showTrainingStatic, which
 * rebuilds the menu. Menu actions delete the training, open one of several editors, export GPX
 * through React, or open web forms. The receiver, the editor result and reloadTraining only set
 * reloadPending, and the actual reload runs in reloadTrainingIfNeeded on the next resume.
 */
package horse.schvung.equilab.reactActivities

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.RatingDialogs
import app.lannetro.PremiumNavigator
import app.media.PictureFileCleaner
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.firestore.ListenerRegistration
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.AfterTrainingActivity
import horse.schvung.equilab.duringTraining.ChallengeProgressManager
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.ReactCommunicator
import app.ui.binding.TrainingSummaryBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import training.Training
import training.map.TrainingRepository
import java.io.IOException

class TrainingSummaryActivity : ReactBaseActivity() {
    /**
     * Registered in onResume and removed in onPause, so snapshot updates arrive only while the
     * screen is in the foreground.
     */
    private var trainingListener: ListenerRegistration? = null
    private lateinit var trainingID: String
    /**
     * True when the intent's ownerId equals the current user; it decides whether pending
     * challenges are loaded and whether achievements may be calculated.
     */
    private var isOwner: Boolean = false

    /**
     * Latest training received from the snapshot listener or from a React-side reload; null until
     * the first one arrives.
     */
    var training: Training? = null

    private var repository = TrainingRepository()

    /**
     * Despite its name, this counts calls to reloadTraining: the first call only sets it and skips
     * the reload.
     */
    private var isFirstResume = false
    /**
     * Set by the receiver, by the editor result, by onCreate and by reloadTraining;
     * reloadTrainingIfNeeded clears it before loading, so each request triggers at most one load.
     */
    private var reloadPending = false

    private lateinit var binding: TrainingSummaryBinding

    /**
     * Created only once the onCreate coroutine reaches registration, so onDestroy checks it for
     * null before unregistering.
     */
    var responseReceiver: BroadcastReceiver? = null

    /**
     * Only flags a reload; no data is fetched here, and the load waits for the next
     * reloadTrainingIfNeeded call.
     */
    inner class ResponseReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@TrainingSummaryActivity.reloadPending = true
        }
    }

    /**
     * encodeDefaults makes properties that still hold their default value appear in the JSON
     * passed to the editors.
     */
    private val jsonFormat: Json = Json { encodeDefaults = true }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TrainingSummaryBinding.inflate(layoutInflater)
        App.getInstance().setDataSource(null)
        setContentView(binding.root)

        binding.trainingToolbar.title = getString(R.string.training_overview_summary)
        binding.trainingToolbar.navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        binding.trainingToolbar.setNavigationOnClickListener {
            onNavigationClicked(it)
        }

        // The launching intent must carry a trainingId extra; if it is missing, the !! throws and
        // creation fails.
        trainingID = intent.getStringExtra("trainingId")!!
        println("Showing training: $trainingID")

        lifecycleScope.launch {
            val userId = AppUtils.getCurrentUserId()
            isOwner = intent.getStringExtra("ownerId") == userId
            val actionBarDisabled = intent.getBooleanExtra("actionBarDisabled", false)

            val isManualTraining = intent.getBooleanExtra("isManualTraining", false)
            val shouldShowRatingDialog = intent.getBooleanExtra("has_assets", false)
            // Challenges are only looked up for the owner; anyone else gets an empty list, which
            // also keeps the celebration screen from opening.
            val pendingCompletedChallenges = if (isOwner) ChallengeProgressManager.loadOngoingChallenges() else emptyList()
            // All three conditions must hold: for example, an owner with one pending challenge and
            // the extra set to true still gets false, because celebrating takes precedence.
            val shouldCalculate =
                pendingCompletedChallenges.isEmpty() &&
                        intent.getBooleanExtra("shouldCalculateNewAchievements", false) &&
                        isOwner

            // These values become the initial props of the TrainingSummary React component.
            val reactEventParams = Bundle().apply {
                putString("trainingId", trainingID)
                putString("userId", userId)
                putBoolean("hasPremium", AppUtils.hasPremium())
                putBoolean("isManualTraining", isManualTraining)
                putBoolean("hasAssets", shouldShowRatingDialog)
                putBoolean("actionBarDisabled", actionBarDisabled)
                putBoolean("shouldCalculateNewAchievements", shouldCalculate)
            }

            // Each skipped calculation is logged as a non-fatal with one flag per failed
            // condition, so reports show which condition blocked it.
            if (!shouldCalculate) {
                val ex = Throwable("Not calculating new achievements")
                CrashReporter.recordNonFatal(
                    ex,
                    mapOf(
                        "hasPendingCompletedChallenges" to pendingCompletedChallenges.isNotEmpty(),
                        "isNotTrainingOwner" to !isOwner,
                        "shouldNotCalculate" to !intent.getBooleanExtra("shouldCalculateNewAchievements", false),
                    )
                )
            }
            // The React root view is attached to the layout before the application is started on
            // it.
            binding.reactNativeTrainingOverview.addView(reactView())
            reactView()?.setBackgroundResource(R.color.background_react_grey)
            reactView()?.startReactApplication(
                reactInstance,
                "TrainingSummary",
                reactEventParams
            )

            // Requests one load of the training through React, carried out by the next
            // reloadTrainingIfNeeded call.
            reloadPending = true

            // Register response receiver
            val filter = IntentFilter("TrainingSummaryActivity\$ResponseReceiver.MyMessage")
            // Only broadcasts with exactly this action string reach the receiver; it lives in the
            // local broadcast manager, so only this process can send to it.
            filter.addCategory(Intent.CATEGORY_DEFAULT)
            responseReceiver = ResponseReceiver()
            LocalBroadcastManager.getInstance(this@TrainingSummaryActivity)
                .registerReceiver(responseReceiver!!, filter)

            // Each celebration is dismissed before the celebration screen opens, so the same
            // challenges are not returned again on a later load.
            if (pendingCompletedChallenges.isNotEmpty()) {
                pendingCompletedChallenges.forEach { ChallengeProgressManager.dismissChallengeCelebration(it.id) }
                startActivity(CelebrationActivity.createIntent(this@TrainingSummaryActivity, pendingCompletedChallenges))

            }
        }
    }

    /**
     * Unregistering here pairs with the registration in onCreate and keeps the receiver from
     * outliving the activity.
     */
    override fun onDestroy() {
        if (responseReceiver != null) {
            LocalBroadcastManager.getInstance(this@TrainingSummaryActivity)
                .unregisterReceiver(responseReceiver!!)
        }
        super.onDestroy()
    }

    /**
     * Removing the listener pairs with the one added on each resume; without it, every resume
     * would stack another listener.
     */
    override fun onPause() {
        super.onPause()
        trainingListener?.remove()
    }

    /**
     * First runs any pending reload, then subscribes to live changes of the training document.
     */
    override fun onResume() {
        super.onResume()
        reloadTrainingIfNeeded()

        trainingListener = Training.documentRef(trainingID)
            .addSnapshotListener{snapshot, e ->
                val fetchedTraining = snapshot?.toObject(Training::class.java)

                // A listener error is only reported, and the last shown training stays on screen;
                // a snapshot that maps to null is ignored.
                if (e != null) {
                    val errorMessage = "Failed to update training in training summary"
                    val ex = Throwable(errorMessage, e)
                    CrashReporter.recordNonFatal(ex, mapOf("trainingId" to trainingID))
                } else if (fetchedTraining != null) {
                    training = fetchedTraining

                    showTrainingStatic(fetchedTraining)

                    runOnUiThread {
                        showAchievementsDialog(fetchedTraining)
                    }
                }
            }

        SegmentAnalyticsScreen.TrainingSummary.trackScreen(mapOf("training_id" to trainingID))
        ScreenTrackingType.setReactScreen(this, "TrainingSummary")
    }

    /**
     * Reloads the training once a reload was requested; the first request is skipped.
     */
    fun reloadTraining() {
        if (!isFirstResume) {
            isFirstResume = true
            return
        }
        reloadPending = true
        reloadTrainingIfNeeded()
    }

    /**
     * The flag is cleared before the asynchronous load, so a second call during the fetch does not
     * start another one; a null result leaves the current training unchanged.
     */
    private fun reloadTrainingIfNeeded() {
        if (!reloadPending) {
            return
        }
        reloadPending = false
        communicatorModule()?.reactFetcher?.loadTraining(trainingID) {
            if (it != null) {
                training = it
                showTrainingStatic(it)
            }
        }
    }

    /**
     * RatingDialogs decides eligibility itself; this runs on every snapshot the listener delivers.
     */
    private fun showAchievementsDialog(it: Training) {
        RatingDialogs().rateIfEligible(this@TrainingSummaryActivity, it)
    }

    /**
     * Registered as a property initializer so that registration happens before the activity
     * starts, as the Activity Result API requires; only that one result code requests a reload.
     */
    private val editorLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == 20404) {
                reloadPending = true
            }
        }

    /**
     * Can be called from listener or fetch callbacks, so all menu work is posted to the UI thread.
     */
    private fun showTrainingStatic(training: Training) {
        runOnUiThread {
            inflateMenuFor(training)
            // Ownership here comes from the training's user field, not from the ownerId intent
            // extra behind the isOwner field.
            val isOwner = AppUtils.getCurrentUserId() == training.user

            if (isOwner) {
                binding.trainingToolbar.menu.findItem(R.id.menu_delete)?.isVisible = true
                binding.trainingToolbar.menu.findItem(R.id.menu_edit)?.isVisible = true
                binding.trainingToolbar.menu.findItem(R.id.menu_export_gpx)?.isVisible = true

                binding.trainingToolbar.menu.findItem(R.id.menu_duplicate)?.isVisible = true
                binding.trainingToolbar.menu.findItem(R.id.menu_send_feedback)?.isVisible = true
            } else {
                binding.trainingToolbar.menu.findItem(R.id.menu_report)?.isVisible = true
            }
        }
    }

    /**
     * The menu is cleared before inflation, so repeated snapshots do not duplicate items.
     */
    private fun inflateMenuFor(training: Training) {
        if (binding.trainingToolbar.menu != null) {
            binding.trainingToolbar.menu.clear()
        }
        binding.trainingToolbar.inflateMenu(R.menu.menu_training_overview)
        // The click listener captures the training passed in, so actions always use the most
        // recently shown version.
        binding.trainingToolbar.setOnMenuItemClickListener {
            onMenuItemSelected(training, it)
        }
    }

    /**
     * Routes each menu id to its action; unknown ids do nothing.
     */
    private fun onMenuItemSelected(
        training: Training,
        menuItem: MenuItem
    ): Boolean {
        when (menuItem.itemId) {
            // Nothing happens until the user confirms in the dialog.
            R.id.menu_delete -> {
                val title = getString(R.string.after_training_dialog_title_delete_activity)

                val text = getString(R.string.after_training_dialog_text_delete_activity)
                // On confirmation the steps run in this order: delete the training, roll back
                // challenge progress, notify React, remove the map pictures, then return the id to
                // the caller and close.
                showConfirmDialog(title, text) {
                    val trainingId = training.id
                    repository.deleteTraining(training)

                    // Progress is only recomputed for eligible trainings, with this training's
                    // share removed.
                    if (ChallengeProgressManager.isEligibleTraining(training)) {
                        ChallengeProgressManager.updateChallengeProgress(training, removing = true)
                    }
                    val reactModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(this))
                    reactModule.sendEvent(
                        reactNativeHost.reactInstanceManager?.currentReactContext,
                        "onDeleteTraining",
                        trainingId
                    )

                    // Delete corresponding pictures
                    val picturePrefixes = listOf("${trainingId}Normal", "${trainingId}Satellite")
                    // For a training id "abc" the prefixes are "abcNormal" and "abcSatellite".
                    PictureFileCleaner(this).deletePictures(picturePrefixes)

                    // The caller receives result code 123 with the deleted training's id.
                    val result = Intent()
                    result.putExtra("trainingId", trainingId)
                    setResult(123, result)
                    finish()
                }
            }
            R.id.menu_duplicate -> {
                AnalyticsEvent.trainingEdited.log()

                // The legacy editor is the default; it is replaced below when the refactor flag or
                // the experimental preference is on.
                var intent =
                    AfterTrainingActivity.createIntent(
                        this,
                        trainingID,
                        false,
                        false,
                        null,
                        null,
                        null,
                        null,
                        duplicated = true
                    )


                if (FeatureFlag.AFTER_TRAINING_REFACTOR.enabled() || AppPrefs.experimentalAfterTraining) {
                    intent = ReactAfterTrainingActivity.createIntent(
                        this,
                        trainingID,
                        duplicating = true,
                        serializedTraining = training.toSerializedString(),
                    )
                }
                // Whichever editor was chosen also receives the full training as JSON under this
                // extra.
                try {
                    intent.putExtra("17141315", jsonFormat.encodeToString(training))
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                startActivity(intent)
            }
            R.id.menu_edit -> {
                AnalyticsEvent.trainingEdited.log()

                // Built first as the fallback and kept only when neither branch below applies.
                var intent =
                    AfterTrainingActivity.createIntent(
                        this,
                        trainingID,
                        false,
                        false,
                        null,
                        null
                    )

                // A manual training with its refactor flag on takes priority; otherwise the
                // after-training flag or preference selects the React editor, else the legacy
                // editor stays.
                intent =
                    if (training.isManualTraining() && FeatureFlag.MANUAL_TRAINING_REFACTOR.enabled()) {
                        ManualTrainingReactActivity.createIntent(
                            this,
                            oldTraining = training.toSerializedString()
                        )
                    } else if (FeatureFlag.AFTER_TRAINING_REFACTOR.enabled() || AppPrefs.experimentalAfterTraining) {
                        ReactAfterTrainingActivity.createIntent(
                            this,
                            trainingID,
                            serializedTraining = training.toSerializedString(),
                        )
                    } else {
                        intent
                    }
                try {
                    intent.putExtra("17141315", jsonFormat.encodeToString(training))
                } catch (e: IOException) {
                    e.printStackTrace()
                }


                // Locations are still needed to edit activities
                val trainingFileManager = TrainingFilesManager(App.getInstance())
                val locations = trainingFileManager.getFile(
                    TrainingFileType.LocationFiltered,
                    trainingID
                )
                // When the filtered locations file is missing, the locations are loaded first and
                // the editor is launched afterwards, so the editor opens with locations available.
                if (!locations.exists()) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        repository.loadLocations(training)

                        runOnUiThread {
                            editorLauncher.launch(intent)
                        }
                    }
                } else {
                    editorLauncher.launch(intent)
                }

            }

            // Premium users trigger the export inside React; everyone else is sent to the
            // subscription screen with GPX export as the reason.
            R.id.menu_export_gpx -> {
                if (AppUtils.hasPremium()) {
                    communicatorModule()?.let { communicator ->
                        communicator.sendEvent(
                            reactNativeHost.reactInstanceManager?.currentReactContext,
                            "GPXExportRequested",
                            null
                        )
                    }
                } else {
                    PremiumNavigator.launch(
                        this@TrainingSummaryActivity,
                        SubscriptionReason.ExportGPX,
                        PremiumEntryPoint.OpenedFromGPX,
                        null,
                        null
                    )
                }
            }

            // Opens a prefilled report form in the browser with the current user's id and this
            // training's id.
            R.id.menu_report -> {
                val userId = AppUtils.getCurrentUserId()
                val id = trainingID
                val url = Uri.parse("https://docs.google.com/forms/d/e/1FAIpQLScp2Zo5CZukqd7Y0CwAIavi2Aty3TlPb_Wo8oT1jvE2HJszsQ/viewform?usp=pp_url&entry.671963211=$userId&entry.1006944597=$id&entry.1122153722=training")
                val openURL = Intent(Intent.ACTION_VIEW)
                openURL.data = url
                startActivity(openURL)
            }

            R.id.menu_send_feedback -> {
                // Unlike the report form, this one is filled from the training's own user and id
                // fields.
                val url = Uri.parse("https://docs.google.com/forms/d/e/1FAIpQLSdXpmxsa4qTxKKY9EdaU4UHD_C02Zz9TBbHa7ITBcFMFjkJDA/viewform?usp=pp_url&entry.671963211=${training.user}&entry.1006944597=${training.id}")
                val openURL = Intent(Intent.ACTION_VIEW)
                openURL.data = url
                startActivity(openURL)
            }
        }

        // Always returns false, whichever action ran.
        return false
    }

    /**
     * The positive button dismisses the dialog before running posFun; cancel only dismisses it.
     */
    private fun showConfirmDialog(title: String, message: String, posFun: () -> Unit) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
            .setPositiveButton(
                getString(R.string.general_ok)
            ) { dialog, _ ->
                dialog.dismiss()
                posFun()
            }
            .setNegativeButton(
                getString(R.string.general_cancel)
            ) { dialog, _ ->
                dialog.dismiss()
            }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onNavigationClicked(v: View) {
        finish()
    }

    /**
     * newTrainingIntent sets no actionBarDisabled or has_assets extras, so onCreate reads false
     * for both when launched through it.
     */
    companion object IntentFactory {
        fun newIntent(context: Context): Intent {
            return Intent(context, TrainingSummaryActivity::class.java)
        }

        /**
         * Factory method to create an intent that opens a [TrainingSummaryActivity] with the inserted
         * training.
         */
        fun newTrainingIntent(
            context: Context,
            trainingId: String?,
            ownerId: String?,
            isManualTraining: Boolean,
            shouldCalculateChallenges: Boolean,
        ): Intent {
            // A null trainingId is stored as is, and onCreate would then fail at the !! on
            // trainingId.
            val intent = newIntent(context)
            intent.putExtra("trainingId", trainingId)
            intent.putExtra("ownerId", ownerId)
            intent.putExtra("isManualTraining", isManualTraining)
            intent.putExtra("shouldCalculateNewAchievements", shouldCalculateChallenges)
            return intent
        }
    }
}
