/*
 * Shows a profile-editing screen that fills text fields, a gender spinner and a round avatar from
 * the cached user record, then writes the edited values back. On save, the inputs are trimmed and
 * copied onto the cached UserData object, stored through DataCache and merged into the user's
 * document. The upload's completion listener shows the save button again and closes the screen on
 * success. Picking a photo uploads it, reloads the avatar and sends the new thumbnail's download
 * URL to React Native as an onProfilePictureUpdated event. On pause, the edited record is compared
 * with a copy taken at start to choose which analytics event to send.
 */
package horse.schvung.equilab.settings

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import app.ui.binding.EditUserBinding
import app.geo.changedFields
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.WeightUnit
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.CreateSafeChildUpdates
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.HandleGlideCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.ReactCommunicator
import app.media.MediaPickerSheet
import app.media.PictureUploader
import numbers.NumberUtils
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.simpleClassName

class EditUserActivity : AppCompatActivity() {

    //current data before changes
    lateinit var userInfo: UserData

    //previous data before starting editing
    lateinit var prevUserInfo: UserData

    //if user saved profile info
    var saved = false

    /**
     * Created in onCreate around a new ReactApplicationContext; used only to send the profile
     * picture event.
     */
    private lateinit var reactCommunicatorModule: ReactCommunicator.ReactCommunicatorModule

    /**
     * Not assigned when onCreate leaves early through redirectToMain, so view code must run only
     * after that check.
     */
    private lateinit var binding: EditUserBinding

    var placeholderText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without cached user data the screen cannot fill its fields, so it hands over to
        // MainActivity and returns before inflating any views.
        val userData = DataCache.getInstance().userData

        if (userData == null) {
            redirectToMain()
            return
        } else {
            // userInfo is the cached object itself, so saveUserInfo changes it in place; the copy
            // keeps the starting values for the comparison in onPause.
            userInfo = userData
            prevUserInfo = userData.copy()
        }

        val context = ReactApplicationContext(this)
        reactCommunicatorModule = ReactCommunicator().ReactCommunicatorModule(context)

        binding = EditUserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.userEditToolbar.setTitle(R.string.profile_profile)
        binding.userEditToolbar.setNavigationIcon(R.drawable.baseline_chevron_left_24)
        binding.userEditToolbar.setNavigationOnClickListener { view: View ->
            onNavigationClicked(view)
        }

        binding.userImage.setOnClickListener { view: View -> onAvatarClicked(view) }

        binding.saveButton.setOnClickListener { view: View ->
            onSaveClicked(view)
        }

        //setup gender spinner
        val genderOptions = arrayOf<String>(resources.getString(R.string.general_gender_unspecified),
            resources.getString(R.string.general_gender_female),
            resources.getString(R.string.general_gender_male),
            resources.getString(R.string.general_other))
        // The order of genderOptions sets the spinner positions 0 to 3, which the gender load
        // below and the when in saveUserInfo both depend on.
        val arrayAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item, genderOptions
        )
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.genderSpinner.adapter = arrayAdapter

        //load user data into proper views
        userInfo.firstName?.let{
            binding.givenNameInput.setText(it)
        }
        userInfo.lastName?.let{
            binding.surnameInput.setText(it)
        }
        userInfo.bio?.let{
            binding.biographyInput.setText(it)
        }
        userInfo.userSubmittedCity?.let{
            binding.cityInput.setText(it)
        }
        userInfo.discipline?.let{
            binding.disciplineInput.setText(it)
        }
        // Weight is stored in SI units and converted to the user's chosen unit for display,
        // rounded by NumberUtils.
        binding.weightInput.hint = WeightUnit.chosen().abbrLabel()
        userInfo.weight?.let{ siWeight ->
            val uiWeightInt: Double = WeightUnit.chosen().convert(siWeight.toDouble())
            val weightStr = NumberUtils.roundForDisplay(uiWeightInt)
            binding.weightInput.setText(weightStr.toString())
        }
        // A gender of "Unspecified" or any value not listed here leaves the spinner at its default
        // position 0.
        userInfo.gender?.let{
            when(it) {
                "Female" -> binding.genderSpinner.setSelection(1)
                "Male" -> binding.genderSpinner.setSelection(2)
                "Other" -> binding.genderSpinner.setSelection(3)
            }
        }

        // Limits the weight field to five characters.
        binding.weightInput.filters = arrayOf(InputFilter.LengthFilter(5))

        loadAvatar()

    }

    override fun onPause() {
        super.onPause()
        // EditProfileSaved is sent only when a save completed and at least one field differs from
        // the starting copy; otherwise EditProfileDismissed is sent, including after a save that
        // changed nothing.
        val diffs = CrashReporter.changedFields(userInfo, prevUserInfo)
        if (saved && diffs.isNotEmpty()) {
            SegmentAnalyticsEvent.EditProfileSaved.trackEvent(mapOf("updates" to diffs))
        } else {
            SegmentAnalyticsEvent.EditProfileDismissed.trackEvent()
        }
    }

    override fun onResume() {
        SegmentAnalyticsScreen.EditUser.trackScreen()
        super.onResume()
    }

    private fun onNavigationClicked(view: View) {
        finish()
    }

    private fun onAvatarClicked(view: View) {
        openPhotoPicker()
    }

    /**
     * Hiding the save button while the upload runs stops a second tap from starting another save;
     * onUploadComplete shows it again.
     */
    private fun onSaveClicked(view: View) {
        binding.progressBar.visibility = View.VISIBLE
        binding.saveButton.visibility = View.GONE
        saveUserInfo()
    }

    private fun onUploadComplete(task: Task<Void>) {
        // saved is set whether or not the upload succeeded, so onPause counts a failed upload with
        // changes as saved.
        saved = true
        binding.progressBar.visibility = View.GONE
        binding.saveButton.visibility = View.VISIBLE

        // On success the screen closes; on failure it stays open with a connection message so the
        // user can retry.
        if (task.isSuccessful) {
            simpleClassName()
            finish()
        } else {
            simpleClassName()
            Toast.makeText(this, R.string.general_please_check_internet, Toast.LENGTH_LONG).show()
        }
    }

    private fun onUploadTimeout() {
        // The check keeps the message from showing after a successful save has already started
        // closing the screen.
        if (!isFinishing) {
            Toast.makeText(this, R.string.general_no_internet_connection, Toast.LENGTH_LONG).show()
        }
    }

    private fun redirectToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        CrashReporter.recordSevereNonFatal(Throwable(
         "[!] User data was null in " + simpleClassName()))
    }

    private fun saveUserInfo() {

        // An empty given name keeps the previous value, while the other text fields can be cleared
        // to an empty string.
        userInfo.firstName = binding.givenNameInput.text.toString().trim { it <= ' ' }.let { it.ifEmpty { userInfo.firstName } }
        userInfo.lastName = binding.surnameInput.text.toString().trim { it <= ' ' }
        userInfo.bio = binding.biographyInput.text.toString().trim { it <= ' ' }
        userInfo.userSubmittedCity = binding.cityInput.text.toString().trim { it <= ' ' }
        userInfo.discipline = binding.disciplineInput.text.toString().trim { it <= ' ' }
        val weightText = binding.weightInput.text.toString().trim { it <= ' ' }
        // An empty weight field leaves the stored weight as it was; a converted value of zero or
        // less clears it to null.
        if (weightText.isNotEmpty()) {
            val parsedSafeInt = weightText.toInt()
            val uiWeightToSiUnit = WeightUnit.chosen().convertToSI(parsedSafeInt)
            if (uiWeightToSiUnit <= 0) {
                userInfo.weight = null
            } else {
                userInfo.weight = uiWeightToSiUnit
            }
        }

        // Positions match genderOptions, so position 0 writes "Unspecified" rather than leaving
        // the field null.
        when(binding.genderSpinner.selectedItemPosition) {
            0 -> userInfo.gender = "Unspecified"
            1 -> userInfo.gender = "Female"
            2 -> userInfo.gender = "Male"
            3 -> userInfo.gender = "Other"
        }

        //store changed info locally
        DataCache.getInstance().saveUserData(userInfo)

        //upload changed info to database
        val data: Map<String, Any?> = CreateSafeChildUpdates().createUserDataMap(userInfo)
        // Without a user id nothing is uploaded; the record is logged, a non-fatal error is
        // recorded and the screen closes.
        val currentUserId = AppUtils.getCurrentUserId()
        if (currentUserId != null) {
            UserData.documentRef(currentUserId).set(data, SetOptions.merge())
                    .addOnCompleteListener { task: Task<Void> -> onUploadComplete(task) }
        } else {
            CrashReporter.log("UserData: $userInfo")
            CrashReporter.recordNonFatal(Throwable("User id was null when trying to update user"))
            finish()
        }

        // warn about the connection if the screen is still open after five seconds
        Handler(Looper.getMainLooper()).postDelayed({
            onUploadTimeout()
        }, 5000)
    }

    private fun sendProfilePictureUpdate() {
        // Builds the same storage path as loadAvatar, userprofile/<userId>/thumb under the
        // configured bucket, and does nothing when there is no user id.
        AppUtils.getCurrentUserId()?.let { userId ->
            val storageRef = FirebaseStorage.getInstance()
                .getReferenceFromUrl(getString(R.string.bucket_ref))
                .child("userprofile")
                .child(userId)
                .child("thumb")

            // The download URL is fetched asynchronously; the event reaches React Native only on
            // success, with the user id and the URL as a string.
            storageRef.downloadUrl.addOnSuccessListener { uri ->
                val params = Arguments.createMap()
                params.putString("id", userId)
                params.putString("uri", uri.toString())
                reactCommunicatorModule.sendEvent(
                    App.getInstance().reactNativeHost.reactInstanceManager.currentReactContext,
                    "onProfilePictureUpdated",
                    params)
            }
        }
    }

    private fun loadAvatar() {
        AppUtils.getCurrentUserId()?.let { userId ->
            val thumbRef = FirebaseStorage.getInstance()
                .getReferenceFromUrl(getString(R.string.bucket_ref))
                .child("userprofile")
                .child(userId)
                .child("thumb")

            // HandleGlideCache supplies a signature for the thumbnail reference, so that after an
            // upload Glide can load the new image instead of a cached old one.
            val options = HandleGlideCache.withSignature(
                thumbRef,
                RequestOptions().circleCrop().placeholder(getDrawable(R.drawable.profile_round_background_90dp_primary)))

            // Glide cannot start a load for a destroyed activity, so loading is skipped once the
            // screen is finishing or gone.
            if (!isDestroyed && !isFinishing) {
                Glide.with(this)
                    .load(thumbRef)
                    .apply(options)
                    .into(binding.userImage)
            }
        }
    }

    /**
     * Created when the activity is constructed so the picker is ready before any tap; if the
     * chosen image cannot be loaded as a bitmap, nothing happens and the spinner stays hidden.
     */
    private val photoPicker = MediaPickerSheet(this) { _, uri ->
        AppUtils.loadOrientedBitmap(uri, this)?.let { bitmap ->
            val uploader = PictureUploader()
            binding.progressBarPhoto.visibility = View.VISIBLE
            // The upload callback gives a URL on success or null on failure; view changes inside
            // it are posted to the UI thread with runOnUiThread.
            uploader.uploadPicture(bitmap) { url ->
                if (url != null) {
                    // Asks for the new thumbnail's URL and forwards it to React Native, while the
                    // avatar reloads from storage.
                    sendProfilePictureUpdate()

                    runOnUiThread {
                        loadAvatar()
                        binding.progressBarPhoto.visibility = View.GONE
                    }
                } else {
                    runOnUiThread {
                        binding.progressBarPhoto.visibility = View.GONE
                        Toast.makeText(this@EditUserActivity, R.string.general_please_check_internet, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    private fun openPhotoPicker() {
        // Showing the sheet is skipped once the activity is finishing or destroyed.
        if (!isFinishing && !isDestroyed) {
            photoPicker.showSheet()
        }
    }

}
