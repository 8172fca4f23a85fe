/*
 * Hosts the React Native "ManualTraining" component below a toolbar whose navigation button closes
 * the screen and whose menu holds a save item. onCreate builds the start props from the intent
 * extras, the current user and the chosen distance unit. Media picking works as a two-step
 * exchange through PromiseSession: prepare stores a promise, and the MediaPickerSheet returned by
 * getSession resolves it once with a path map, or with null on cancel, and then clears it. The
 * save item's enabled state lives in saveEnabled, so onCreateOptionsMenu and updateSaveEnabled
 * stay in step.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

import training.Training

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.network.trainings.VideoAndImageHandler
import horse.schvung.equilab.ReactCommunicator

import app.media.MediaPickerSheet

import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.ImageUtils
import app.lannetro.PromiseSession

class ManualTrainingReactActivity : ReactBaseActivity(), PromiseSession {

    /**
     * Read only once in onCreate, so it reaches the component only if it is set before that point.
     */
    @JvmField
    var isHidePlanned: Boolean = false

    /**
     * Kept so the enabled state can be reapplied whenever the options menu is inflated again.
     */
    @JvmField
    var saveEnabled: Boolean = false

    @JvmField
    var communicatorModule: ReactCommunicator.ReactCommunicatorModule? = null

    /**
     * Holds at most one promise; each picker result resolves it and then clears it through
     * prepare(null), so a later result without a new prepare call resolves nothing.
     */
    var pendingPromise: Promise? = null
        private set

    private val reactDelegate: MediaPickerSheet = MediaPickerSheet(
        this,
        allowVideo = true,
        onCancelled = {
            pendingPromise?.resolve(null)
            prepare(null)
        },
        onMediaReturned = { path, uri ->

            if (VideoAndImageHandler.isMp4(this, uri)) {
                // If no thumbnail can be created, thumbnailPathStr stays null and the "thumbnail"
                // key is put with a null value.
                val createdFile = VideoAndImageHandler.createThumbnail(path)
                val thumbnailPath = createdFile?.let { ImageUtils.saveBitmapToFile(this, it) }
                val thumbnailPathStr = thumbnailPath?.let { "file://$it" }

                val videoPath = "file://$path"
                val returnData = Arguments.createMap().apply {
                    putString("path", videoPath)
                    putString("type", "video")
                    putString("thumbnail", thumbnailPathStr)
                }
                pendingPromise?.resolve(returnData)
            } else {
                // Images come back as the path of the compressed copy, not the picked file.
                val compressedImage = ImageUtils.compressImageToFile(this, path)
                val imagePath = "file://$compressedImage"
                val returnData = Arguments.createMap().apply {
                    putString("path", imagePath)
                    putString("type", "image")
                }
                pendingPromise?.resolve(returnData)
            }

            prepare(null)
        },
    )

    override fun prepare(promise: Promise?) {
        pendingPromise = promise
    }

    override fun getSession(): MediaPickerSheet = reactDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_react_base_with_toolbar)

        val toolbar = findViewById<Toolbar>(R.id.react_base_toolbar)
        toolbar.setTitle(R.string.quick_action_manual)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_delete_trashcan_icon)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // The communicator module is built on a fresh ReactApplicationContext wrapping this
        // activity.
        val reactContext = ReactApplicationContext(this)
        communicatorModule = ReactCommunicator().ReactCommunicatorModule(reactContext)

        // Caller-supplied props are kept, and the keys below are added to them; a missing bundle
        // starts from an empty one.
        val bundle = intent.getBundleExtra("bundle") ?: Bundle()
        val distanceUnit = DistanceLongUnit.chosen().abbrLabel()

        val userId = AppUtils.currentUserId
        val oldTraining = intent.getStringExtra("oldTraining")
        val isOldTraining = oldTraining != null
        // An edited training keeps its serialized string as given; otherwise a new Training is
        // serialized as the start state.
        val training = intent.getStringExtra("oldTraining") ?: Training().toSerializedString()

        // Without a user, the error is reported and the activity finishes before the React view is
        // added or started.
        if (userId == null) {
            CrashReporter.recordSevereNonFatal(Throwable("Missing user id in manual training"))
            finish()
            return
        }

        bundle.putString("userId", userId)
        bundle.putBoolean("isOldTraining", isOldTraining)
        bundle.putString("stringifiedTraining", training)
        // Editing an existing training always hides planned entries, whatever isHidePlanned holds.
        bundle.putBoolean("hidePlanned", isOldTraining || isHidePlanned)
        bundle.putString("chosenDistanceUnit", distanceUnit)

        val reactBaseView = findViewById<FrameLayout>(R.id.react_native_base_view)
        reactBaseView.addView(reactRootView)

        reactRootView?.setBackgroundResource(R.color.background_react_grey)
        reactRootView?.startReactApplication(instanceManager, "ManualTraining", bundle)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_manual_training, menu)
        // Applies the cached flag, so a re-created menu keeps the last value passed to
        // updateSaveEnabled.
        menu?.findItem(R.id.menu_save_manual_training)?.isEnabled = saveEnabled
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_save_manual_training) {
            // currentReactContext can be null while React is still starting; it is passed on
            // unchanged.
            val reactContext = reactNativeHost.reactInstanceManager.currentReactContext

            // The save item only sends "onValidateFieldsPopup" to the component; the click is then
            // consumed by returning true.
            reactCommunicatorModule?.sendEvent(
                reactContext,
                "onValidateFieldsPopup",
                null
            )

            Toast.makeText(this, "Training saved", Toast.LENGTH_SHORT).show()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Posts to the UI thread, so it can be called from a non-UI thread; the flag is stored before
     * the visible item is changed.
     */
    fun updateSaveEnabled(enabled: Boolean) {
        runOnUiThread {
            val saveMenuItem = findViewById<Toolbar>(R.id.react_base_toolbar).menu
                .findItem(R.id.menu_save_manual_training)
            saveEnabled = enabled
            saveMenuItem.isEnabled = enabled
        }
    }

    companion object {
        /**
         * "oldTraining" is put only when it is non-null, so onCreate then reads null and starts a
         * new training.
         */
        fun createIntent(context: Context, bundle: Bundle? = null, oldTraining: String? = null): Intent =
            Intent(context, ManualTrainingReactActivity::class.java)
                .also { intent ->
                    intent.putExtra("bundle", bundle)

                    if (oldTraining != null) {
                        intent.putExtra("oldTraining", oldTraining)
                    }
                }
    }
}
