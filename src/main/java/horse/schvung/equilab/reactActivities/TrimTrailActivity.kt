/*
 * Hosts the React trail-trimming screen for one training, reading its id from the intent built by
 * createIntent. The toolbar's close icon finishes the activity. The save button does not finish
 * it; instead it sends an onTrailTrimmingDoneClick event carrying the same training id to the
 * running React context.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.ui.binding.EditTrailBinding
import com.facebook.react.bridge.Arguments
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class TrimTrailActivity : ReactBaseActivity() {
    /**
     * Set in onCreate and read by onResume and the save handler. An absent extra becomes an empty
     * string, so the lateinit is always set.
     */
    private lateinit var trainingId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = EditTrailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = binding.reactBaseToolbar
        toolbar.title = getString(R.string.general_trail)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_close_white_24dp)
        toolbar.setNavigationOnClickListener { finishActivity(this, it) }

        binding.saveButton.setOnClickListener { sendTrimDoneEvent(this, it) }

        binding.editTrailLayout.addView(reactRootView)

        trainingId = intent.getStringExtra("trainingId") ?: ""
        val bundle = Bundle().apply {
            putString("trainingId", trainingId)
        }

        reactRootView?.startReactApplication(reactManager, "TrimTrail", bundle)
    }

    override fun onResume() {
        // Runs after onCreate, so trainingId is already set here.
        val maps = mapOf("training_id" to trainingId)
        SegmentAnalyticsScreen.TrimTrail.trackScreen(maps)
        super.onResume()
    }

    companion object {
        private fun finishActivity(activity: TrimTrailActivity, view: View) {
            activity.finish()
        }

        private fun sendTrimDoneEvent(activity: TrimTrailActivity, view: View) {
            // Uses whatever React context the instance manager currently holds; the event is
            // skipped when the communicator module is null.
            val context =
                activity.reactNativeHost.reactInstanceManager.currentReactContext
            val writableMap = Arguments.createMap()
            writableMap.putString("trainingId", activity.trainingId)
            activity.communicatorModule
                ?.sendEvent(context, "onTrailTrimmingDoneClick", writableMap)
        }

        fun createIntent(context: Context, trainingId: String): Intent {
            return Intent(context, TrimTrailActivity::class.java).putExtra(
                "trainingId",
                trainingId
            )
        }
    }
}
