/*
 * Hosts the React Native "EditGroup" screen for creating or editing a group, and feeds native
 * picker results back into it. onCreate mounts the root view, wires the back and done buttons, and
 * starts the React app with the user id, display name and optional group id; a missing id puts the
 * screen in creation mode. The public open methods launch the group type selector, the location
 * picker or the media sheet. Each result is merged into the root view's appProperties bundle under
 * a fixed key and then reassigned, which hands the updated props to React. Done only sends a
 * saveGroupProfile event, so the save itself happens on the React side.
 */
package horse.schvung.equilab.reactActivities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import base.ReactBaseActivity
import app.ui.binding.ActivityEditGroupBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.settings.LocationPickerActivity
import app.media.MediaPickerSheet
import app.lannetro.AppUtils

class EditGroupActivity : ReactBaseActivity() {

    /**
     * True only when the activity was started without an "id" extra. It chooses which analytics
     * screen onResume reports and whether a result is set when onActivityResult closes the screen.
     */
    var isCreation: Boolean = false

    /**
     * The launchers are registered as field initialisers, so they exist before the activity is
     * created, as the Activity Result API requires.
     */
    private val locationPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            handleLocationResult(result)
        }

    private val groupTypeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            handleGroupTypeResult(result)
        }

    private val imagePicker = MediaPickerSheet(this, onMediaReturned = { path, _ ->
        val props = getReactRootView()?.appProperties ?: Bundle()
        props.putString("picture", "file://$path")
        getReactRootView()?.appProperties = props
    })

    private fun handleGroupTypeResult(result: ActivityResult) {
        // A result is applied only when it is OK and carries a non-null "type" string, so a cancel
        // leaves the type React already has.
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.extras?.getString("type")?.let { type ->
                val props = getReactRootView()?.appProperties ?: Bundle()
                props.putString("type", type)
                getReactRootView()?.appProperties = props
            }
        }
    }

    private fun handleLocationResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // `as? Double` gives null for a missing key or a value of another type, so a malformed
            // result is filtered by the check below instead of throwing.
            val lat = result.data?.extras?.get("latitude") as? Double
            val lon = result.data?.extras?.get("longitude") as? Double
            val address = result.data?.extras?.get("address") as? String
            val country = result.data?.extras?.get("country") as? String

            // Latitude, longitude and address are required and country is optional. For example,
            // lat 59.3, lon 18.0, an address and no country produce a location bundle whose
            // country is null.
            if (lat != null && lon != null && address != null) {
                val locationBundle = Bundle()
                locationBundle.putDouble("latitude", lat)
                locationBundle.putDouble("longitude", lon)
                locationBundle.putString("address", address)
                locationBundle.putString("country", country)

                // The existing props are read first so that keys set earlier, such as "id" or
                // "picture", survive while only "location" is replaced.
                val props = getReactRootView()?.appProperties ?: Bundle()
                props.putBundle("location", locationBundle)
                getReactRootView()?.appProperties = props
            }
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onDoneClicked(view: View) {
        val currentReactContext = reactNativeHost.reactInstanceManager.currentReactContext
        getCommunicatorModule()?.sendEvent(currentReactContext, "saveGroupProfile", null)
    }

    /**
     * Passes the given type, which may be null, to SelectGroupTypeActivity; the answer arrives in
     * handleGroupTypeResult.
     */
    fun openGroupTypeSelector(type: String?) {
        val intent = SelectGroupTypeActivity.createIntent(this, type)
        groupTypeLauncher.launch(intent)
    }

    fun openLocationPicker(lat: Double?, lon: Double?) {
        val intent = LocationPickerActivity.createIntent(this, lat, lon)
        locationPickerLauncher.launch(intent)
    }

    fun openImagePicker() {
        imagePicker.showSheet()
    }

    /**
     * Replaces "location" with a bundle whose four keys are present with null values, so React
     * still receives a location object, only with empty fields.
     */
    fun clearLocation() {
        val locationBundle = Bundle()
        locationBundle.putString("latitude", null)
        locationBundle.putString("longitude", null)
        locationBundle.putString("address", null)
        locationBundle.putString("country", null)
        val props = getReactRootView()?.appProperties ?: Bundle()
        props.putBundle("location", locationBundle)
        getReactRootView()?.appProperties = props
    }

    /**
     * Handles results from activities started with the older startActivityForResult call; the two
     * launchers deliver to their own callbacks instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The started screen asked to close: close this one too, reporting a creation if there was one
        if (requestCode == 20407) {
            if (resultCode == 20408) {
                // A result is set only for a creation. An edit closes with whatever result was
                // already set, which by default is RESULT_CANCELED.
                if (isCreation) {
                    this.setResult(20400)
                }
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityEditGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The root view has to be in the layout before startReactApplication runs.
        findViewById<FrameLayout>(R.id.react_native_edit_group).addView(getReactRootView())
        setSupportActionBar(findViewById<Toolbar>(R.id.edit_group_toolbar))

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onBackClicked(it)
        }

        findViewById<ImageView>(R.id.doneButton).setOnClickListener {
            onDoneClicked(it)
        }

        val id = intent.getStringExtra("id")
        if (id == null) {
            isCreation = true
        }

        val bundle = Bundle()
        bundle.putString("userId", AppUtils.getCurrentUserId())
        bundle.putString("id", id)
        bundle.putString("username", AppUtils.getUserDisplayName())
        // The props have a null "id" on creation, matching isCreation.
        getReactRootView()?.startReactApplication(getInstanceManager(), "EditGroup", bundle)
    }

    /**
     * Tracking runs on each resume, so returning to this screen counts again.
     */
    override fun onResume() {
        super.onResume()
        if (isCreation) {
            SegmentAnalyticsScreen.CreateGroup.trackScreen()
        } else {
            SegmentAnalyticsScreen.EditGroup.trackScreen()
        }
    }

    companion object {
        /**
         * With no id, the extra is left out, and that absence is what makes onCreate treat the
         * launch as a creation.
         */
        fun createIntent(
            context: Context?,
            id: String? = null
        ): Intent {
            val intent = Intent(context, EditGroupActivity::class.java)
            if (id != null) {
                intent.putExtra("id", id)
            }
            return intent
        }
    }
}
