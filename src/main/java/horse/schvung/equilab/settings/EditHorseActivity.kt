/*
 * Provides the screen for creating a new horse or editing an existing one, with the "horseID"
 * intent extra choosing the mode. onCreate either fetches the horse on a background dispatcher or
 * builds a new one with a fresh Firestore document id. populateFields fills the form, and
 * loadStables fetches stable documents for the stable picker. On save, readFieldsIntoHorse copies
 * the form back into the shared `horse` field, a Firestore batch writes the horse and its link
 * maps, and any picked picture is uploaded before the screen closes or opens the new horse's
 * screens. Deleting requires typing the horse's name.
 */
package horse.schvung.equilab.settings

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.PublicUserData
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.Discipline
import horse.schvung.equilab.models.enums.HorseCategory
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.models.enums.WeightUnit
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.CreateSafeChildUpdates
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.HandleGlideCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.reactActivities.RecordPromotionActivity
import horse.schvung.equilab.social.HorseProfileActivity
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.ItemPickerDialog
import app.lannetro.PickerItem
import app.lannetro.TrainingSync2
import app.media.MediaPickerSheet
import app.media.PictureUploader
import app.ui.binding.EditHorseBinding
import time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt

class EditHorseActivity : AppCompatActivity() {
    private lateinit var binding: EditHorseBinding

    /**
     * The form model shared by every step. It is null on the edit path until the fetch returns.
     * readFieldsIntoHorse and the category picker change it in place before saving.
     */
    private var horse : Horse? = null
    /**
     * Set only when the user picks an image. If it is non-null once the batch succeeds, it is
     * uploaded before the screen finishes.
     */
    private var profileBitmap : Bitmap? = null
    /**
     * Copied into horse.stableId on save; null means the horse gets no stable.
     */
    private var selectedStableId : String? = null
    /**
     * Holds the currently chosen stable so that picking the same stable again in the picker clears
     * the choice.
     */
    private var originalStableId: String? = null

    /**
     * Created in onCreate only after the user-data check, so onDestroy must test isInitialized
     * before touching it.
     */
    private lateinit var loadingDialog: Dialog

    /**
     * Used to push updated picture URIs to the React Native side.
     */
    private var reactModule : ReactCommunicator.ReactCommunicatorModule? = null

    /**
     * Decodes the chosen uri with its orientation applied, then keeps and shows it through
     * updateProfilePicture. The spinner is visible only across this synchronous load.
     */
    private val imagePicker = MediaPickerSheet(this) { _, uri ->
        binding.imageProgress.visibility = View.VISIBLE
        val bmp = AppUtils.loadOrientedBitmap(uri, this)
        updateProfilePicture(bmp)
        binding.imageProgress.visibility = View.GONE
    }

    companion object {
        fun createIntent(activity: Activity) : Intent {
            return Intent(activity, EditHorseActivity::class.java)
        }
        /**
         * Picks the blank-form intent when no id is given, otherwise the edit intent.
         */
        fun newIntent(activity: Activity, horseId: String? = null) = if (horseId == null) createIntent(activity) else createIntentWithId(activity, horseId)
        fun createIntentWithId(activity: Activity, horseId: String) : Intent {
            val intent = Intent(activity, EditHorseActivity::class.java)
            // The "horseID" key must match the one getHorseIdExtra reads, or the screen opens in
            // create mode.
            intent.putExtra("horseID", horseId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EditHorseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        reactModule = ReactCommunicator()
            .ReactCommunicatorModule(ReactApplicationContext(this))

        // Without cached user data the screen cannot list the user's stables or link a new horse,
        // so it hands over to MainActivity and stops before any listener or dialog is set up.
        if(DataCache.instance().isUserDataMissing()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setupClickListeners()
        val horseID = getHorseIdExtra()

        if(horseID != null) {
            // The fetch runs off the main thread, so form work is posted back with runOnUiThread.
            // If no horse is found, the screen finishes without populating.
            CoroutineScope(Dispatchers.Default).launch {
                val fetchedHorse = TrainingSync2().fetchHorse(horseID)
                horse = fetchedHorse
                if (fetchedHorse != null) {
                    runOnUiThread {
                        populateFields(fetchedHorse)
                        loadStables()
                    }
                } else {
                    finish()
                }
            }

            // These views are shown at once, before the fetched horse arrives.
            binding.deleteButton.visibility = View.VISIBLE
            binding.profileImage.visibility = View.VISIBLE
        } else {
            binding.deleteButton.visibility = View.GONE
            horse = Horse(Horse.dbRef().document().id)
            horse!!.ownerId = AppUtils.getCurrentUserId()

            populateFields(horse!!)
        }

        // Caps each weight entry at five characters, for example "650.5".
        binding.idealWeightInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
        binding.equipmentWeightInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))

        // Must run before a delete can call loadingDialog.show().
        createLoadingDialog()
        // An existing horse loads its stables once it is fetched, so its own stable is listed and
        // preselected.
        if (horseID == null) loadStables()
    }

    override fun onDestroy() {
        if(::loadingDialog.isInitialized && loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        ScreenTrackingType.EditHorseScreen.setCurrentScreen(this)
    }

    /**
     * Resolves the download URL of horseprofile/<id>/thumb and sends "onProfilePictureUpdated"
     * with the id and uri to the current React context. There is no failure listener, so a failed
     * lookup sends nothing.
     */
    private fun fetchProfilePictureUri() {
        val horseID = horse?.id ?: return

        val storage = FirebaseStorage.getInstance().getReferenceFromUrl(getString(R.string.bucket_ref))

        storage.child("horseprofile").child(horseID).child("thumb")
            .downloadUrl
            .addOnSuccessListener { uri ->
                val params = Arguments.createMap()
                params.putString("id", horseID)
                params.putString("uri", uri.toString())

                reactModule?.sendEvent(
                    App.instance().reactNativeHost.reactInstanceManager.currentReactContext,
                    "onProfilePictureUpdated", params
                )
            }
    }

    private fun createLoadingDialog() {
        loadingDialog = Dialog(this)
        // Neither back nor an outside touch closes it, so only code dismisses it.
        loadingDialog.setCancelable(false)
        loadingDialog.setCanceledOnTouchOutside(false)
        loadingDialog.setContentView(layoutInflater.inflate(R.layout.dialog_loading_with_text, null))
    }

    /**
     * Save goes through showSaving, which swaps the button for a spinner before saveHorse runs.
     */
    private fun setupClickListeners() {
        binding.deleteButton.setOnClickListener {
            showDeleteConfirm()
        }
        binding.editPictureButton.setOnClickListener {
            launchImagePicker()
        }
        binding.birthDateText.setOnClickListener {
            showBirthDatePicker()
        }
        binding.saveButton.setOnClickListener {
            showSaving()
        }
        binding.backButton.setOnClickListener {
            closeScreen()
        }
    }

    /**
     * Reveals the stable sections and builds the list of stable ids from the cached user data plus
     * the horse's own stable. It then fetches each stable and passes the results to showStables.
     */
    private fun loadStables() {
        binding.stablePlaceholder.visibility = View.GONE
        binding.stableSection.visibility = View.VISIBLE
        binding.sharedHorseSection.visibility = View.VISIBLE

        // Falls back to an empty list when user data or its stables map is missing.
        val stables = DataCache.instance().userData?.stables?.keys?.toMutableList() ?: ArrayList()
        // Add the horse's stable if it is missing from the user's stables
        horse?.stableId?.let {
            if(!stables.contains(it)) {
                stables.add(it)
            }
        }

        // Each fetch suspends until Firestore answers, so the stables load one after another and
        // in list order. Stables that fail or lack an id or name are left out.
        CoroutineScope(Dispatchers.Main).launch {
            val returnList = ArrayList<Stable>()
            for (stable in stables) {
                fetchStableSuspend(stable)?.let { returnList.add(it) }
            }

            runOnUiThread { showStables(returnList) }
        }
    }

    private suspend fun fetchStableSuspend(stableId: String): Stable? {
        // Bridges the Task callbacks to a coroutine. Each outcome resumes exactly once: the stable
        // on success with both id and name present, and null for a failed read, a missing document
        // or missing fields.
        return suspendCoroutine { continuation ->
            Stable.documentRef(stableId).get().addOnSuccessListener { documentSnapshot ->
                val stable = documentSnapshot.toObject(Stable::class.java)

                if (stable?.id != null && stable.name != null) {
                    continuation.resume(stable)
                } else {
                    continuation.resume(null)
                }
            }.addOnFailureListener {
                continuation.resume(null)
            }
        }
    }

    /**
     * Preselects the horse's stable, then wires the picker. A stable without an id becomes an item
     * with an empty id.
     */
    private fun showStables(stables: List<Stable>) {
        applyStableSelection(stables)

        val pickerItems: MutableList<PickerItem> = stables.map {
            PickerItem(it.id ?: "", it.profilePictureURL, it.name ?: "")
        }.toMutableList()

        binding.stableSelector.setOnClickListener {
            val dialog = ItemPickerDialog(this, pickerItems, getString(R.string.edit_horse_stable_selector_empty))

            // Choosing the stable that is already selected deselects it. For example, with "s1"
            // chosen, picking "s1" again sets both ids to null and shows the placeholder at 0.32
            // alpha; any other pick selects that stable.
            dialog.showPicker(selectedStableId, R.drawable.group_placeholder_image) {
                if(originalStableId == it.id) {
                    selectedStableId = null
                    originalStableId = null

                    binding.stableNameText.text = getString(R.string.profile_find_stable)
                    binding.stableNameText.alpha = 0.32F
                } else {
                    selectedStableId = it.id
                    originalStableId = it.id

                    binding.stableNameText.text = it.text
                    binding.stableNameText.alpha = 1.0F
                }
            }
        }
    }

    private fun setupCategorySpinner(horse: Horse) {
        // A missing category defaults to Thoroughbred and is written to the horse right away, so a
        // new horse is saved with that category unless changed.
        if(horse.category == null) {
            horse.category = HorseCategory.Thoroughbred.getId()
        }

        val currentCategory = HorseCategory.withId(horse.category!!)
        binding.categoryText.text = currentCategory?.translated

        // Drops deprecated categories and Other, then sorts the rest by translated text. Other is
        // appended after sorting so it always comes last.
        val categories = HorseCategory.values().filter { !it.isDeprecated() && it != HorseCategory.Other }
        val pickerItems = categories.map {
            if(it == HorseCategory.Icelandic) {
                // Only Icelandic carries an extra help description in the picker.
                PickerItem(it.getId(), null, it.translated, it.translated, getString(R.string.horse_type_icelandic_help_description))
            } else {
                PickerItem(it.getId(), null, it.translated)
            }
        }.sortedWith { o1: PickerItem, o2: PickerItem -> compareValues(o1.text, o2.text) }
            .toMutableList()

        pickerItems += PickerItem(HorseCategory.Other.getId(), null, HorseCategory.Other.translated)

        binding.categorySelector.setOnClickListener {
            val dialog = ItemPickerDialog(this, pickerItems, null)

            dialog.showPicker(horse.category, null) {
                // The pick is stored directly on the horse; readFieldsIntoHorse does not touch the
                // category.
                horse.category = it.id
                binding.categoryText.text = it.text
            }
        }
    }

    private fun populateFields(horse: Horse) {
        // A null bitmap makes updateProfilePicture load the stored thumbnail rather than a picked
        // image.
        updateProfilePicture(null)

        binding.sharedHorseToggle.isChecked = horse.sharedHorse ?: false
        binding.sharedHorseSwitch.isChecked = horse.sharedHorse ?: false

        val horseGenderStrings =
            Horse.HorseGender.getAllTranslated(this)

        val typeAdapter: ArrayAdapter<String> = ArrayAdapter(
            this, android.R.layout.simple_spinner_item, horseGenderStrings
        )
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.genderSpinner.adapter = typeAdapter

        // horse.type is used directly as the spinner position, matching readFieldsIntoHorse, which
        // saves selectedItemPosition.
        horse.type?.let {
            binding.genderSpinner.setSelection(it)
        }

        val disciplineStrings =
            Discipline.getAllDisciplineTranslated()

        val disciplineAdapter: ArrayAdapter<String> = ArrayAdapter(
            this, android.R.layout.simple_spinner_item, disciplineStrings
        )
        disciplineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        setupCategorySpinner(horse)

        binding.disciplineSpinner.adapter = disciplineAdapter

        horse.discipline?.let {
            Discipline.getById(it)?.let {
                // Maps the stored discipline id to its translated name, then finds that name's
                // position in the same list the adapter shows.
                val index = disciplineStrings.indexOf(it.translated)
                binding.disciplineSpinner.setSelection(index)
            }
        }
        binding.nameInput.setText(horse.name)
        binding.nicknameInput.setText(horse.nickname)
        binding.breedInput.setText(horse.horseBreed)
        // Not focusable, so a tap opens the date picker instead of the keyboard.
        binding.birthDateText.isFocusable = false
        binding.birthDateText.isClickable = true

        horse.birthDate?.let {
            val calendar: Calendar = Calendar.getInstance()
            calendar.time = it.toDate()

            // Only the year is shown at first, while onBirthDateSet later shows the full formatted
            // date.
            binding.birthDateText.setText(calendar.get(Calendar.YEAR).toString())
        }

        binding.idealWeightLabel.text = "${getString(R.string.edit_horse_ideal_weight)} (${WeightUnit.chosen().abbrLabel()})"

        horse.weight?.let {
            // Weights are stored in SI units and shown converted to the chosen unit, rounded to a
            // whole number. readFieldsIntoHorse converts them back.
            binding.idealWeightInput.setText(WeightUnit.chosen().convert(it).roundToInt().toString())
        }

        binding.equipmentWeightLabel.text = "${getString(R.string.edit_horse_equipment_weight)} (${WeightUnit.chosen().abbrLabel()})"

        horse.toolWeight?.let {
            binding.equipmentWeightInput.setText(WeightUnit.chosen().convert(it).roundToInt().toString())
        }
    }

    /**
     * The profile starts first without animation and the promotion screen starts on top of it, so
     * leaving the promotion lands on the profile. This screen then finishes.
     */
    private fun openHorseScreens(horse: Horse) {
        val promotionIntent = RecordPromotionActivity.createIntent(this, horse)
        val horseProfileIntent = HorseProfileActivity.createIntent(this, horse.id, horse.ownerId)
        horseProfileIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION

        startActivity(horseProfileIntent)
        startActivity(promotionIntent)

        finishAfterSave()
    }

    /**
     * Returns early without a horse or id. A null bitmap loads horseprofile/<id>/thumb from
     * storage, while a picked bitmap is kept in profileBitmap for upload and shown directly. Glide
     * is not started once the activity is finishing or destroyed.
     */
    private fun updateProfilePicture(bmp: Bitmap?) {
        val horse = horse ?: return
        val horseId = horse.id ?: return

        val requestOptions = RequestOptions().placeholder(
            ContextCompat.getDrawable(
                this,
                R.drawable.profile_round_background_90dp_primary
            )
        )
            .circleCrop()

        if (bmp == null) {
            val storageRef =
                FirebaseStorage.getInstance()
                    .getReferenceFromUrl(App.instance().getString(R.string.bucket_ref))
                    .child("horseprofile")
                    .child(horseId)
                    .child("thumb")

            val signature = HandleGlideCache.withSignature(storageRef, requestOptions)

            if (!isFinishing && !isDestroyed) {
                Glide.with(this)
                    .load(storageRef)
                    .apply(signature)
                    .into(binding.profileImage)
            }
        } else {
            profileBitmap = bmp

            if (!isFinishing && !isDestroyed) {
                Glide.with(this)
                    .load(bmp)
                    .apply(requestOptions)
                    .into(binding.profileImage)
            }
        }
    }

    /**
     * Asks the user to type the horse's name. OK stays disabled and greyed until the typed text
     * matches, and only OK leads to onDeleteConfirmed.
     */
    private fun showDeleteDialog(
        title: String,
        message: String
    ) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(title)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.input_edittext, null)
        val editText = view.findViewById<EditText>(R.id.text)
        editText.inputType = InputType.TYPE_CLASS_TEXT
        alertDialog.setView(view)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton(
            getString(R.string.general_ok)
        ) { dialog, id ->
            onDeleteConfirmed(dialog, id)
        }
        alertDialog.setNegativeButton(
            getString(R.string.general_cancel)
        ) { dialog, id -> dialog.cancel() }
        val dialog = alertDialog.create()
        dialog.show()

        // The buttons exist only once the dialog is shown, so they are disabled after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.colorGrayDividerandIcons))

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val horse = horse ?: return

                // Both sides are lowercased with the default locale, so "blaze" matches a horse
                // named "Blaze".
                val horseName = (horse.name ?: "").lowercase(Locale.getDefault())
                val text = s.toString().lowercase(Locale.getDefault())

                if (text == horseName) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(this@EditHorseActivity, R.color.colorPrimaryText))
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(this@EditHorseActivity, R.color.colorGrayDividerandIcons))
                }
            }
        })
    }

    private fun showBirthDatePicker() {
        val horse = horse ?: return

        // A missing birth date passes null, which Joda turns into the current time, so the picker
        // opens on today.
        val date = DateTime(horse.birthDate?.toDate())

        val dialog = DatePickerDialog(
            this,
            R.style.DatePickerDialogStyle, { datePicker, year, month, dayOfMonth ->
                onBirthDateSet(
                    horse,
                    datePicker,
                    year,
                    month,
                    dayOfMonth
                )
            },
            date.year,
            date.monthOfYear - 1,
            date.dayOfMonth
        )

        dialog.show()
    }

    private fun onBirthDateSet(
        horse: Horse,
        datePicker: DatePicker?,
        year: Int,
        month: Int,
        dayOfMonth: Int
    ) {
        val calendar = Calendar.getInstance()
        // Sets year, 0-based month and day while keeping the current time of day, then stores the
        // result as a Firestore Timestamp.
        calendar[year, month] = dayOfMonth
        horse.birthDate = Timestamp(calendar.time)

        binding.birthDateText.setText(Clock.formatDate(DateTime(calendar.time)))
    }

    private fun finishAfterSave() {
        // Restores the save button before finishing, reversing showSaving.
        binding.saveProgress.visibility = View.GONE
        binding.saveButton.visibility = View.VISIBLE
        finish()
    }

    private fun showDeleteConfirm() {
        showDeleteDialog(
            getString(R.string.edit_horse_delete_horse_title_dialog),
            getString(R.string.edit_horse_dialog_text_delete_name_of_horse)
        )
    }

    private fun onDeleteConfirmed(dialog: DialogInterface, id: Int) {
        val nullableHorseId = horse?.id

        // Checked before anything else, so an offline tap only shows a toast and leaves the dialog
        // flow.
        if(!AppUtils.hasInternet(this)) {
            Toast.makeText(this, R.string.general_no_internet_connection, Toast.LENGTH_LONG).show()
            return
        }

        if(nullableHorseId != null) {
            AnalyticsEvent.horseDelete.log()
            SegmentAnalyticsEvent.HorseDeleted.trackEvent(hashMapOf(
                "horse_id" to nullableHorseId,
            ))

            // The dialog cannot be cancelled, so it stays until the delete succeeds and the screen
            // finishes, or fails and it is dismissed.
            loadingDialog.show()
            // Only the horses/<id> document is deleted here.
            AppUtils.getFirestore().document("horses/${nullableHorseId}").delete().addOnSuccessListener {
                finish()
            }.addOnFailureListener {
                loadingDialog.dismiss()
                Toast.makeText(this, R.string.general_please_check_internet, Toast.LENGTH_LONG).show()
            }
        } else {
            // Reached only when the horse or its id is null; nothing is deleted.
            CrashReporter.logError(Throwable("Null horse or id when deleting horse"))
        }
    }

    private fun readFieldsIntoHorse(horse: Horse) {
        // Empty name, nickname and breed fields leave the horse's existing values unchanged, while
        // non-empty ones are trimmed and capitalized.
        if(!binding.nameInput.text.toString().isEmpty()) {
            horse.name = AppUtils.trimAndCapitalize(binding.nameInput.text.toString())
        }

        if(!binding.nicknameInput.text.toString().isEmpty()) {
            horse.nickname = AppUtils.trimAndCapitalize(binding.nicknameInput.text.toString())
        }

        if(!binding.breedInput.text.toString().isEmpty()) {
            horse.horseBreed = AppUtils.trimAndCapitalize(binding.breedInput.text.toString())
        }

        val weightText = binding.idealWeightInput.text.toString()

        // An empty weight clears the stored value to null. Otherwise the text is parsed and
        // converted from the chosen unit to SI.
        horse.weight = if(!weightText.isEmpty()) {
            WeightUnit.chosen().convertToSI(weightText.toDouble())
        } else {
            null
        }

        val toolWeightText = binding.equipmentWeightInput.text.toString()

        horse.toolWeight = if(!toolWeightText.isEmpty()) {
            WeightUnit.chosen().convertToSI(toolWeightText.toDouble())
        } else {
            null
        }

        horse.stableId = selectedStableId
        horse.sharedHorse = binding.sharedHorseSwitch.isChecked

        horse.type = binding.genderSpinner.selectedItemPosition
        val discipline = Discipline.getAllDisciplineTranslated()
        // The spinner position maps to a translated name, and that name maps back to a discipline
        // id. If the lookup fails, 0 is stored.
        horse.discipline =
            Discipline.getByTranslateName(discipline[binding.disciplineSpinner.selectedItemPosition])?.id ?: 0
    }

    private fun getHorseIdExtra() : String? {
        // Non-null only when the activity was started through createIntentWithId.
        return intent.getStringExtra("horseID")
    }

    private fun launchImagePicker() {
        if(!isFinishing && !isDestroyed)
            imagePicker.showSheet()
    }

    private fun applyStableSelection(stables: List<Stable>) {
        // Dims the stable text by default, then lights it again only if the horse's stable is
        // among the fetched stables.
        binding.stableNameText.alpha = 0.32F

        // Preselect the horse's current stable
        horse?.stableId?.let { stableId ->
            val stable = stables.firstOrNull { it.id == stableId }

            if(stable != null) {
                selectedStableId = stable.id
                originalStableId = stableId
                binding.stableNameText.alpha = 1F
                binding.stableNameText.text = stable.name
            }
        }

        horse?.let {
            // Re-syncs the shared switch with the horse after the stables arrive.
            binding.sharedHorseSwitch.isChecked = it.sharedHorse ?: false
        }
    }

    private fun showSaving() {
        // Hides the button so a second tap cannot start another save while one runs.
        binding.saveProgress.visibility = View.VISIBLE
        binding.saveButton.visibility = View.GONE

        saveHorse()
    }

    private fun closeScreen() {
        finish()
    }

    private fun saveHorse() {
        // Without a loaded horse nothing happens and the spinner stays visible.
        val horse = horse ?: return

        readFieldsIntoHorse(horse)

        val horseData = HashMap<String, Any?>()
        CreateSafeChildUpdates().putHorseFields(horse, horseData)

        // The edit branch is chosen by the intent extra, not by the horse's id, since a new horse
        // also has an id.
        val horseId = getHorseIdExtra()

        if (horseId != null) {
            val batch = AppUtils.getFirestore().batch()
            // A merge write updates only the fields in horseData and keeps the document's other
            // fields.
            batch.set(Horse.documentRef(horseId), horseData, SetOptions.merge())

            // Merging adds this horse's id to the stable's "horses" map without removing other
            // entries.
            horse.stableId?.let {
                batch.set(
                    Stable.documentRef(it),
                    mapOf(
                        "horses" to hashMapOf(
                            horseId to true,
                        )
                    ),
                    SetOptions.merge()
                )
            }

            // Pictures upload only after the batch succeeds, and the screen closes only when the
            // upload returns a non-null result (a null one shows the save button again); the
            // callback may run off the main thread, so finishing is posted to it.
            batch.commit().addOnCompleteListener { onHorseSaveComplete(horse, it) }
            AnalyticsEvent.horseEdit.log()

            // Shows a no-connection toast after five seconds whenever the activity is not yet
            // finishing, whatever the batch outcome.
            Handler(Looper.getMainLooper()).postDelayed({
                onSaveTimeout()
            }, 5000)
        } else {
            // A new horse is written only when it has a name.
            if (horse.name != null) {
                val ownerId = AppUtils.getCurrentUserId()

                horseData["id"] = horse.id
                horse.createdAt = Timestamp.now()

                val batch = AppUtils.getFirestore().batch()

                // The horse id is added to both the private and the public user documents only
                // when a user id is available.
                if (ownerId != null) {
                    horseData["ownerId"] = ownerId

                    batch.set(
                        UserData.documentRef(ownerId),
                        mapOf(
                            "horses" to hashMapOf(
                                horse.id to true,
                            )
                        ),
                        SetOptions.merge()
                    )

                    batch.set(
                        PublicUserData.documentRef(ownerId),
                        mapOf(
                            "horses" to hashMapOf(
                                horse.id to true,
                            )
                        ),
                        SetOptions.merge()
                    )
                }

                batch.set(Horse.documentRef(horse.id), horseData, SetOptions.merge())

                horse.stableId?.let {
                    batch.set(
                        Stable.documentRef(it),
                        mapOf(
                            "horses" to hashMapOf(
                                horse.id to true,
                            )
                        ),
                        SetOptions.merge()
                    )
                }

                batch.commit().addOnCompleteListener { onHorseCreateComplete(horse, it) }
                // The new horse becomes the active horse at once, before the commit reports back.
                ActiveHorseHandler.setActiveHorse(horse)

                AnalyticsEvent.horseCreate.log()

                Handler(Looper.getMainLooper()).postDelayed({
                    onCreateTimeout()
                }, 5000)
            } else {
                // A nameless new horse gets a dialog: OK returns to the form, and the other button
                // leaves without saving.
                val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
                alertDialog.setTitle(R.string.edit_horse_dialog_title_horse_add_skip)
                alertDialog.setMessage(R.string.edit_horse_dialog_text_horse_add_skip)
                    .setPositiveButton(
                        getString(R.string.general_ok)
                    ) { dialog, id ->
                        onSkipAddClick(dialog, id)
                    }
                    .setNegativeButton(
                        getString(R.string.edit_horse_horse_skip_add)
                    ) { dialog, id ->
                        onSkipExitClick(dialog, id)
                    }
                val alert = alertDialog.create()
                alert.show()
            }
        }

        // Runs in every branch once a horse exists, including when the nameless dialog is shown.
        AppPrefs.setHorseId(horse.id)
    }

    private fun onHorseSaveComplete(horse: Horse, task: Task<*>) {
        // On failure, the error is logged and the save button comes back. On success, the screen
        // closes directly, or after the upload if a picture was picked.
        if (task.isSuccessful) {
            if (profileBitmap != null) {
                PictureUploader().uploadPicture(
                    profileBitmap!!,
                    horse
                ) {
                    // A non-null upload result means success: the URI is pushed to React and the
                    // screen finishes on the main thread.
                    if (it != null) {
                        fetchProfilePictureUri()
                        runOnUiThread {
                            finishAfterSave()
                        }
                    } else runOnUiThread {
                        binding.saveProgress.visibility = View.GONE
                        binding.saveButton.visibility = View.VISIBLE
                        Toast.makeText(this, R.string.general_please_check_internet, Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                finishAfterSave()
            }
        } else {
            CrashReporter.logError(Throwable("Could not save a horse"))

            binding.saveProgress.visibility = View.GONE
            binding.saveButton.visibility = View.VISIBLE
            Toast.makeText(
                this,
                R.string.general_please_check_internet,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Fires from the delayed handler in saveHorse.
     */
    private fun onSaveTimeout() {
        if(!isFinishing) {
            Toast.makeText(this, R.string.general_no_internet_connection, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Like onHorseSaveComplete, but success opens the new horse's screens, and the creation is
     * tracked with the uploaded picture id, or null if no picture was picked or the upload failed.
     */
    private fun onHorseCreateComplete(horse: Horse, task: Task<*>) {
        if (task.isSuccessful) {
            if (profileBitmap != null) {
                PictureUploader().uploadPicture(
                    profileBitmap!!,
                    horse
                ) {
                    if (it != null) {
                        fetchProfilePictureUri()

                        runOnUiThread {
                            // The upload result is kept as the horse's picture before the screens
                            // open.
                            horse.picture = it
                            openHorseScreens(horse)
                        }
                    } else runOnUiThread {
                        binding.saveProgress.visibility = View.GONE
                        binding.saveButton.visibility = View.VISIBLE
                        Toast.makeText(this, R.string.general_please_check_internet, Toast.LENGTH_LONG).show()
                    }

                    trackHorseCreated(horse, it)
                }
            } else {
                openHorseScreens(horse)
                trackHorseCreated(horse, null)
            }
        } else {
            binding.saveProgress.visibility = View.GONE
            binding.saveButton.visibility = View.VISIBLE

            Toast.makeText(
                this,
                R.string.general_no_internet_connection,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Fires from the delayed handler in the create branch of saveHorse.
     */
    private fun onCreateTimeout() {
        if(!isFinishing) {
            Toast.makeText(this, R.string.general_no_internet_connection, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns the user to an editable form with the save button showing.
     */
    private fun onSkipAddClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
        binding.saveProgress.visibility = View.GONE
        binding.saveButton.visibility = View.VISIBLE
    }

    private fun onSkipExitClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
        finish()
    }

    /**
     * Turns the stored ids for discipline, category and gender into their enum event names, giving
     * null for a missing or unknown id. Level is always sent as null.
     */
    private fun trackHorseCreated(horse: Horse, pictureID: String?) {
        val discipline = horse.discipline?.let {
            Discipline.getById(it)?.eventName
        }

        val category = horse.category?.let {
            HorseCategory.withId(it)?.eventName
        }

        val gender = horse.type?.let {
            Horse.HorseGender.getById(it)?.eventName
        }

        SegmentAnalyticsEvent.HorseCreated.trackEvent(hashMapOf(
            "name" to horse.name,
            "horse_id" to horse.id,
            "type" to category,
            "stable_id" to horse.stableId,
            "shared" to horse.sharedHorse,
            "main_discipline" to discipline,
            "breed" to horse.horseBreed,
            "gender" to gender,
            "birthdate" to Clock.formatDateForEvent(horse.birthDate?.toDate()),
            "notes" to horse.note,
            "avatar" to pictureID,
            "level" to null,
        ))
    }
}
