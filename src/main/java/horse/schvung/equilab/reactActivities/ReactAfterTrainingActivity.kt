package horse.schvung.equilab.reactActivities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import app.lannetro.AppUtils
import app.lannetro.TrainingRepository
import app.training4.TrainingCreator
import app.ui.binding.AfterTrainingBinding2
import base.ReactBaseActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.google.firebase.firestore.FirebaseFirestore
import app.lannetro.PickerItem as SelectableUser
import core.app.common.UserPickerDialogBuilder
import core.app.common.dialogs.CoRiderProfilesListener
import core.app.common.dialogs.UserSelectionListener
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserProfile
import horse.schvung.equilab.network.DataCache
import training.Training

/**
 * The React after-training screen: the "AfterTraining" component reviews and edits the training
 * whose id the intent carries, and the save button stores it. A training passed serialized is
 * edited, or copied when duplicating; otherwise the finished training is saved as new.
 */
class ReactAfterTrainingActivity : ReactBaseActivity() {
    private lateinit var binding: AfterTrainingBinding2
    private var selectTrainingPromise: Promise? = null

    /**
     * Resolves the promise of startSelectTraining with the picked selection, or null when the
     * picker was closed without one.
     */
    private val selectTrainingLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val extras = result.data?.extras
            selectTrainingPromise?.resolve(
                if (result.resultCode == Activity.RESULT_OK && extras != null) Arguments.fromBundle(extras) else null
            )
            selectTrainingPromise = null
        }

    private val serializedTraining: String?
        get() = intent.getStringExtra("serializedTraining")

    private val isDuplicating: Boolean
        get() = intent.getBooleanExtra("duplicatedTraining", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AfterTrainingBinding2.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeAfterTraining.addView(reactRootView)
        reactRootView?.setBackgroundResource(R.color.background_react_grey)

        // The extras set by createIntent are the component's props, with the signed-in user added.
        val props = intent.extras ?: Bundle()
        props.putString("userId", AppUtils.getCurrentUserId())
        reactRootView?.startReactApplication(reactInstanceManager, "AfterTraining", props)

        binding.closeButton.setOnClickListener { close() }
        binding.saveButton.setOnClickListener { save() }
    }

    override fun onBackPressed() {
        close()
    }

    private fun loadTraining(): Training? =
        serializedTraining?.let { Training.fromSerializedString(it) }
            ?: TrainingRepository().getTraining(intent.getStringExtra("trainingId")!!)

    private fun save() {
        val training = loadTraining() ?: return
        val isEdit = serializedTraining != null && !isDuplicating
        TrainingCreator(this, communicatorModule, training.isManualTraining(), isEdit, isDuplicating)
            .saveTraining(training)
        finish()
    }

    /**
     * Editing or copying a stored training closes at once. A new training is only left after
     * confirming that it is discarded.
     */
    private fun close() {
        if (serializedTraining != null) {
            finish()
            return
        }
        TrainingCreator(this, communicatorModule, false, false, false).showDiscardDialog(
            getString(R.string.after_training_dialog_title_delete_activity),
            getString(R.string.after_training_dialog_text_delete_activity)
        ) { finish() }
    }

    /**
     * Opens the training type picker for React; the promise settles when it closes.
     */
    fun startSelectTraining(promise: Promise?, intent: Intent) {
        selectTrainingPromise = promise
        selectTrainingLauncher.launch(intent)
    }

    /**
     * Lets the rider pick a co-rider: themselves, or a profile that also rides the horse.
     */
    fun showProfilePicker(title: String?, horseId: String?, callback: (UserProfile) -> Unit) {
        val owner = DataCache.instance.userData ?: return
        val me = SelectableUser(owner.id, owner.picture, getString(R.string.calendar_me))
        val adapter = UserPickerDialogBuilder(this, arrayListOf(me))
            .build(null, R.drawable.ic_rider_profile, UserSelectionListener { it?.let(callback) }, title)
        horseId?.let {
            FirebaseFirestore.getInstance().collection("profiles").whereEqualTo("horses.$it", true).get()
                .addOnSuccessListener(CoRiderProfilesListener(this, adapter))
        }
    }

    companion object {
        fun createIntent(
            context: Context,
            trainingId: String,
            interrupted: Boolean = false,
            didEnd: Boolean = false,
            trainingTypes: HashMap<String, Boolean>? = null,
            calendarId: String? = null,
            writtenText: String? = null,
            calendarRecurringId: String? = null,
            trailId: String? = null,
            trainingImages: ArrayList<String>? = null,
            duplicating: Boolean = false,
            serializedTraining: String? = null,
        ): Intent {
            val intent = Intent(context, ReactAfterTrainingActivity::class.java)
            intent.putExtra("trainingId", trainingId)
            intent.putExtra("Interrupted_training", interrupted)
            intent.putExtra("didEnd", didEnd)
            intent.putExtra("duplicatedTraining", duplicating)
            if (trainingTypes != null) intent.putExtra("TrainingTypes", trainingTypes)
            if (calendarId != null) intent.putExtra("CalendarId", calendarId)
            if (writtenText != null) intent.putExtra("NoteWriten", writtenText)
            if (calendarRecurringId != null) intent.putExtra("calendarRecurringId", calendarRecurringId)
            if (trailId != null) intent.putExtra("trailId", trailId)
            if (trainingImages != null) intent.putExtra("TrainingImages", trainingImages)
            if (serializedTraining != null) intent.putExtra("serializedTraining", serializedTraining)
            return intent
        }

        /**
         * For a training recovered at startup, which has ended.
         */
        fun createIntentWithDefaults(
            context: Context,
            trainingId: String,
            interrupted: Boolean,
            trainingImages: ArrayList<String>? = null,
        ): Intent = createIntent(context, trainingId, interrupted, didEnd = true, trainingImages = trainingImages)
    }
}
