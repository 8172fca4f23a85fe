/*
 * Hosts the "TrailDetails" React Native screen under a toolbar and turns menu taps into actions.
 * Edit and export are forwarded to React as events carrying the trail id. Delete asks for
 * confirmation, removes the Firestore trail document, then notifies React and closes. Report opens
 * a prefilled web form. The ids read from the intent in onCreate are stored in fields that the
 * menu handlers, onResume, openEditTrail and updateShareState rely on, so those must run after
 * onCreate.
 */
package horse.schvung.equilab.reactActivities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import com.facebook.react.bridge.Arguments
import com.google.firebase.firestore.FirebaseFirestore
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import app.lannetro.AppUtils

class TrailDetails : ReactBaseActivity() {
    /**
     * Kept so updateShareState can change the export item's visibility after the menu is inflated;
     * it stays null until onCreate looks it up.
     */
    private var exportMenuItem: MenuItem? = null
    /**
     * Holds the last share state given to updateShareState and is false until that is first
     * called.
     */
    private var isShared: Boolean = false
    /**
     * These lateinit ids are set in onCreate from intent extras, and reading them before that
     * throws.
     */
    private lateinit var trailId: String
    private lateinit var ownerId: String
    private lateinit var trainingId: String
    private var source: String? = null

    /**
     * Forwards straight to updateShareState with no extra logic.
     */
    fun onShareStateChanged(shared: Boolean) {
        updateShareState(shared)
    }

    /**
     * Shows or hides the export menu item depending on the share state.
     */
    fun updateShareState(shared: Boolean) {
        isShared = shared
        // Ownership is recomputed on every call by comparing the trail owner with the signed-in
        // user's id.
        val isOwner = ownerId == AppUtils.getCurrentUserId()
        // Visibility is set on the main dispatcher so callers may be on any thread. Export shows
        // only when the premium flag is on and the viewer owns the trail or it is not shared. For
        // example, a non-owner sees export for an unshared trail but loses it once shared becomes
        // true.
        CoroutineScope(Dispatchers.Main).launch {
            exportMenuItem?.isVisible = FeatureFlag.TRAILS_PREMIUM_V1.enabled() && (isOwner || !shared)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(reactNativeView)
        binding.reactBaseToolbar.apply {
            title = getString(R.string.general_trail)
            navigationIcon = ContextCompat.getDrawable(
                this@TrailDetails,
                R.drawable.ic_close
            )
            setNavigationOnClickListener {
                finish()
            }
        }
        // Missing trailId and ownerId extras become empty strings, while source stays null.
        val trailId = intent.getStringExtra("trailId") ?: ""
        val ownerId = intent.getStringExtra("ownerId") ?: ""
        val source = intent.getStringExtra("source")

        this.trailId = trailId
        this.ownerId = ownerId
        this.trainingId = intent.getStringExtra("trainingId") ?: ""
        this.source = source

        val isOwner = ownerId == AppUtils.getCurrentUserId()
        // Owners and non-owners get different menu resources, so the lookup below can find no
        // export item; the safe calls cover that case.
        binding.reactBaseToolbar.inflateMenu(
            if (isOwner) R.menu.menu_trail_details else R.menu.menu_trail_details_not_owner
        )
        exportMenuItem = binding.reactBaseToolbar.menu.findItem(R.id.menu_export_gpx)
        // isShared is still false at this point, so the rule reduces to the feature flag alone
        // until updateShareState supplies the real share state.
        exportMenuItem?.isVisible = FeatureFlag.TRAILS_PREMIUM_V1.enabled() && (isOwner || !isShared)
        // Every branch returns false.
        binding.reactBaseToolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_edit -> {
                    val event = Arguments.createMap()
                    event.putString("trailId", trailId)
                    // Edit is not handled natively here; React receives the trail id and decides
                    // what to do.
                    reactCommunicator?.sendEvent(
                        reactNativeHost.reactInstanceManager?.currentReactContext,
                        "onTrailEditClicked",
                        event
                    )
                    false
                }

                R.id.menu_export_gpx -> {
                    val event = Arguments.createMap()
                    event.putString("trailId", trailId)
                    reactCommunicator?.sendEvent(
                        reactNativeHost.reactInstanceManager?.currentReactContext,
                        "onTrailExportClicked",
                        event
                    )
                    false
                }

                R.id.menu_delete -> {
                    showDeleteDialog {
                        // After confirmation the Firestore delete is awaited. On any exception the
                        // coroutine returns, so the screen stays open and no event or analytics
                        // call is made.
                        CoroutineScope(Dispatchers.Unconfined).launch {
                            try {
                                FirebaseFirestore.getInstance().collection("trails").document(trailId).delete().await()
                            } catch (e: Exception) {
                                return@launch
                            }

                            // This part runs only after a successful delete. React gets both the
                            // trail and training ids, the activity closes, and then the deletion
                            // is tracked.
                            val event = Arguments.createMap()
                            event.putString("trailId", trailId)
                            event.putString("trainingId", trainingId)
                            reactCommunicator?.sendEvent(
                                reactInstanceManager?.currentReactContext,
                                "onTrailDeleted",
                                event
                            )
                            finish()

                            // Analytics
                            SegmentAnalyticsEvent.TrailDeleted.trackEvent(
                                mapOf("trailId" to trailId)
                            )
                        }
                    }
                    false
                }

                R.id.menu_report -> {
                    // The current user id and trail id are interpolated into the form's prefill
                    // query, and the resulting URI is opened with ACTION_VIEW.
                    val reportTrailUrl =
                        "https://docs.google.com/forms/d/e/REPORT_FORM_ID/viewform?usp=pp_url&entry.671963211=${AppUtils.getCurrentUserId()}&entry.1006944597=${trailId}&entry.1122153722=trail"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(reportTrailUrl))
                    startActivity(intent)
                    false
                }
                else -> false
            }
        }

        // The Bundle-Object can be used to pass parameters to your app
        val initialProperties = Bundle()
        // These become the React component's initial props, and a null source is sent as an empty
        // string.
        initialProperties.putString("trailId", trailId)
        initialProperties.putString("ownerId", ownerId)
        initialProperties.putString("trainingId", this.trainingId)
        initialProperties.putString("source", source ?: "")

        // The module name must match the component registered on the React side.
        reactNativeView?.startReactApplication(
            instanceManager,
            "TrailDetails",
            initialProperties,
        )
    }

    /**
     * We trigger a Segment screen event when resuming the activity.
     */
    override fun onResume() {
        // The event is tracked before super.onResume, using the ids stored in onCreate, and source
        // may be null in the map.
        SegmentAnalyticsScreen.TrailDetails.trackScreen(
            mapOf("trail_id" to trailId, "owner_id" to ownerId, "source" to source)
        )
        super.onResume()
    }

    /**
     * posFun runs only from the positive button, after the dialog is dismissed; cancel only
     * dismisses.
     */
    fun showDeleteDialog(posFun: () -> Unit) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(getString(R.string.trails_delete_title))
        dialogBuilder.setMessage(getString(R.string.trails_delete_message))
            .setPositiveButton(getString(R.string.general_ok)) { dialog, _ ->
                dialog.dismiss()
                posFun()
            }
            .setNegativeButton(getString(R.string.general_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
        dialogBuilder.create().show()
    }

    fun openEditTrail(trailId: String) {
        // Requests for any other trail are ignored, so only the trail shown here can be opened in
        // EditTrail.
        if (trailId != this.trailId) return
        val intent = EditTrail.createIntent(this, trainingId, trailId)
        startActivity(intent)
    }

    companion object {
        fun createIntent(
            context: Context,
            trailId: String,
            ownerId: String,
            trainingId: String,
            source: String?,
        ): Intent {
            // The extra keys must match those read in onCreate. Source is left out when null, and
            // onCreate then reads it back as null.
            val intent = Intent(context, TrailDetails::class.java)
            intent.putExtra("trailId", trailId)
            intent.putExtra("ownerId", ownerId)
            intent.putExtra("trainingId", trainingId)
            if (source != null) intent.putExtra("source", source)
            return intent
        }
    }
}
