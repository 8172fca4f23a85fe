/*
 * Shows a training history for one horse, or for the user when no horse applies, by hosting a
 * React Native screen whose initial props carry horse and user identifiers. The horse starts as
 * the active horse, and onCreate may replace it from intent extras before the title and props are
 * built, so that order matters. updateSyncStatus reports unsynced training files and requests an
 * upload. syncRetryCounter remembers across calls whether unsynced files were seen.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.TrainingSync2
import app.training.TrainingFilesManager
import app.ui.binding.TrainingHistoryBinding
import butterknife.BindView
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import kotlinx.serialization.json.Json

class TrainingHistoryNewActivity : ReactBaseActivity() {

    private lateinit var binding: TrainingHistoryBinding
    @BindView(R.id.unsyncedTrainings)
    private var unsyncedTrainings: TextView? = null

    /**
     * Grows by 10000 on each call that finds unsynced trainings, so any later call that finds none
     * takes the "Finished syncing" branch because the counter then exceeds 4000.
     */
    var syncRetryCounter = 0

    private var horse : Horse? = ActiveHorseHandler.getActiveHorse()

    fun updateSyncStatus(){
        // Don't update status if activity is finishing
        if (isFinishing) return

        val tfm = TrainingFilesManager(this)
        val unsyncedTrainingsCount = tfm.countUnsyncedTrainings()
        // Example: 3 unsynced files set the text to "3 unsynced trainings", record a non-fatal
        // report because 3 > 2, and start an upload. With 0 files the notFullyUploaded view is
        // hidden, or, if an earlier call had found some, the progress bar is hidden and "Finished
        // syncing" is shown.
        if (unsyncedTrainingsCount > 0){
            syncRetryCounter += 10000
            unsyncedTrainings?.text = "${unsyncedTrainingsCount} unsynced trainings"
            if (unsyncedTrainingsCount > 2) {
                CrashReporter.log("Not synced trainings${unsyncedTrainingsCount}")
                CrashReporter.recordNonFatal(Throwable("To Many unsynced trainings"))
            }
            TrainingSync2().uploadTrainingsWhenOnline()
        }
        else if(syncRetryCounter > 4000) {
            val progressBar = findViewById<View>(R.id.notFullyUploadedProgress)
            progressBar.visibility = View.GONE
            unsyncedTrainings?.text = "Finished syncing"
        }
        else {
            val notFullyUploaded = findViewById<View>(R.id.notFullyUploaded)
            notFullyUploaded.visibility = View.GONE
        }
    }

    private fun updateActionBarTitle() {
        // The user's first name is used only when no horse is set, and the cached user data must
        // then be non-null or the !! throws.
        val title = if (horse != null) {
            horse?.nameOrNickname
        } else {
            // Fall back to the user's first name
            DataCache.getInstance().userData!!.firstName
        }
        // The title is left unchanged when the chosen name is null.
        supportActionBar?.takeIf { title != null }?.apply {
            setTitle(getString(R.string.training_history_history_for_horse, title))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TrainingHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        unsyncedTrainings = binding.unsyncedTrainings

        setSupportActionBar(findViewById<Toolbar>(R.id.history_toolbar))
        val toolbar = binding.historyToolbar
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_chevron_left_black_24dp)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Parse navigation parameters
        if (intent.hasExtra("me") && intent.getBooleanExtra("me", false)) {
            horse = null // "Me" case
        } else if (intent.hasExtra("horse")) {
            val horseJson = intent.getStringExtra("horse") ?: null
            if (horseJson != null) {
                horse = try {
                    val json = Json {
                        ignoreUnknownKeys = true
                    }
                    json.decodeFromString(Horse.serializer(), horseJson)
                } catch (e: Exception) {
                    CrashReporter.recordNonFatal(Throwable("Failed to decode horse string", e))
                    null
                }
            }
        }
        
        supportActionBar?.apply {
            // Only displays the back button rather than hamburger button.
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        updateActionBarTitle()

        // The "horse" bundle is added only when a horse is set, and "isMe" is true exactly when it
        // is not, so the props describe one of the two cases.
        val bundle = Bundle().apply {
            horse?.let {
                val horseBundle = Bundle().apply {
                    putString("id", it.id)
                    putString("picture", it.picture)
                }
                putBundle("horse", horseBundle)
            }
            val userBundle = Bundle().apply {
                putString("id", AppUtils.getCurrentUserId())
                putString("picture", AppUtils.userPicture)
            }

            putBundle("user", userBundle)
            putString("userId", AppUtils.getCurrentUserId())
            putBoolean("isMe", horse == null)  // True if showing user's own history
        }

        val reactContainer = binding.reactNativeTrainingHistory
        reactContainer.addView(reactRootView)
        reactRootView?.setBackgroundResource(R.color.background_react_grey)
        reactRootView?.startReactApplication(reactManager, "TrainingHistoryNewActivity", bundle)

        // The sync status runs last, once the layout holding its views is set.
        updateSyncStatus()
    }

    companion object {}

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "TrainingHistoryNewActivity")
        SegmentAnalyticsScreen.TrainingHistory.trackScreen()
        super.onResume()
    }
}
