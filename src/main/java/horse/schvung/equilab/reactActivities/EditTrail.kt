/*
 * Hosts the React Native "EditTrail" screen for creating or editing a trail that belongs to a
 * training, and supplies images to it through a PromiseSession promise. onCreate fixes the
 * training id, the trail id and the creation flag, generating a Firestore id when no trail id is
 * given, and passes all three as initial props. Save sends onSaveTrailClicked to React.
 * openTrailDetails closes the screen, and for a creation with a signed-in user it first opens
 * TrailDetails for the new trail.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.google.firebase.firestore.FirebaseFirestore
import app.ui.binding.EditTrailBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import app.media.MediaPickerSheet
import app.lannetro.AppUtils
import app.lannetro.ImageUtils
import app.lannetro.PromiseSession

class EditTrail : ReactBaseActivity(), PromiseSession {
    /**
     * Set in onCreate; reading it earlier, for example from openTrailDetails, would throw.
     */
    private lateinit var trainingId: String
    private var promise: Promise? = null
    private var isCreation: Boolean = false

    /**
     * Only images are allowed. A cancel resolves with null and then clears the promise, so a later
     * pick cannot resolve it again.
     */
    private val imagePicker = MediaPickerSheet(
        activity = this,
        allowVideo = false,
        onCancelled = {
            promise?.resolve(null)
            prepare(null)
        },
        onMediaReturned = { path, _ ->
            val compressedPath = ImageUtils.compressImageToFile(this, path)
            val pathString = "file://$compressedPath"
            val map = Arguments.createMap()
            map.putString("path", pathString)
            map.putString("type", "image")
            promise?.resolve(map)
        }
    )

    override fun prepare(promise: Promise?) {
        this.promise = promise
    }

    override fun getSession(): MediaPickerSheet {
        return imagePicker
    }

    /**
     * Empty only until onCreate, which always assigns a real or generated id.
     */
    private var trailId: String = ""

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onSaveClicked(view: View) {
        val currentReactContext = reactNativeHost.reactInstanceManager.currentReactContext
        getCommunicatorModule()?.sendEvent(
            currentReactContext,
            "onSaveTrailClicked",
            null
        )
    }

    fun openTrailDetails() {
        val userId = AppUtils.getCurrentUserId()
        // Without a user id no details screen opens, but the activity still finishes.
        if (isCreation && userId != null) {
            val intent = TrailDetails.createIntent(
                this,
                trailId = trailId,
                ownerId = userId,
                trainingId = trainingId,
                null,
            )
            startActivity(intent)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = EditTrailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.reactBaseToolbar.run {
            this.title = getString(R.string.trails_edit)
            this.navigationIcon =
                ContextCompat.getDrawable(this@EditTrail, R.drawable.ic_close_white_24dp)
            this.setNavigationOnClickListener {
                onBackClicked(it)
            }
        }

        binding.saveButton.setOnClickListener {
            onSaveClicked(it)
        }

        binding.editTrailLayout.addView(getReactRootView())

        // A missing trainingId becomes an empty string, not null.
        val trainingId = intent.getStringExtra("trainingId") ?: ""
        // A new trail gets a freshly generated Firestore document id
        val trailId =
            intent.getStringExtra("trailId") ?: FirebaseFirestore.getInstance()
                .collection("foo")
                .document().id
        this.trainingId = trainingId
        this.trailId = trailId

        // Creation is decided by whether the extra exists, because trailId itself is never empty
        // after the fallback above.
        this.isCreation = !intent.hasExtra("trailId")

        val bundle = Bundle()
        bundle.putString("trainingId", trainingId)
        bundle.putString("trailId", trailId)
        bundle.putString("userId", AppUtils.getCurrentUserId())
        // isCreation is passed explicitly, since React receives a trailId in both cases and cannot
        // tell them apart by it.
        bundle.putBoolean("isCreation", isCreation)
        getReactRootView()?.startReactApplication(getInstanceManager(), "EditTrail", bundle)
    }

    override fun onResume() {
        // A creation is tracked with only the trainingId, while an edit also reports the trailId.
        if (isCreation) {
            SegmentAnalyticsScreen.CreateTrail.trackScreen(mapOf("trainingId" to trainingId))
        } else {
            SegmentAnalyticsScreen.EditTrail.trackScreen(mapOf("trainingId" to trainingId, "trailId" to trailId))
        }
        super.onResume()
    }

    companion object {
        fun createIntent(
            context: Context,
            trainingId: String,
            trailId: String? = null,
        ): Intent {
            val intent = Intent(context, EditTrail::class.java).apply {
                putExtra("trainingId", trainingId)
                // Leaving the extra out when trailId is null is what starts the creation path in
                // onCreate.
                if (trailId != null) {
                    putExtra("trailId", trailId)
                }
            }
            return intent
        }
    }
}
