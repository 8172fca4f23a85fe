/*
 * Shows a single trail in the "TrailMap" React Native screen behind a toolbar with only a close
 * button. createIntent stores the trail, owner and training ids as extras. onCreate reads them
 * back, using an empty string when one is missing, and passes them as initial props. Only the
 * trail id is kept in a field, because onResume reports it with the screen-view event.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class TrailMapActivity : ReactBaseActivity() {
    /**
     * This lateinit field is set in onCreate and read in onResume, which Android calls after
     * onCreate.
     */
    private lateinit var trailId: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(reactNativeView)
        // Only the navigation icon and close handler are configured; no title is set.
        binding.reactBaseToolbar.apply {
            navigationIcon = ContextCompat.getDrawable(
                this@TrailMapActivity,
                R.drawable.ic_close
            )
            setNavigationOnClickListener {
                finish()
            }
        }
        trailId = intent.getStringExtra("trailId") ?: ""
        val ownerId = intent.getStringExtra("ownerId") ?: ""
        // ownerId and trainingId are not stored and exist only as React props.
        val trainingId = intent.getStringExtra("trainingId") ?: ""

        val initialProperties = Bundle()
        initialProperties.putString("trailId", trailId)
        initialProperties.putString("ownerId", ownerId)
        initialProperties.putString("trainingId", trainingId)

        reactNativeView?.startReactApplication(
            instanceManager,
            "TrailMap",
            initialProperties
        )
    }

    /**
     * We trigger a Segment screen event when resuming the activity.
     */
    override fun onResume() {
        // The event is tracked before super.onResume, with the trail id as its only property.
        SegmentAnalyticsScreen.TrailMap.trackScreen(
            mapOf(
                "trail_id" to trailId,
            )
        )
        super.onResume()
    }

    companion object {
        fun createIntent(
            context: Context,
            trailId: String,
            ownerId: String,
            trainingId: String
        ): Intent {
            // The extra keys must match those read in onCreate.
            val intent = Intent(context, TrailMapActivity::class.java)
            intent.putExtra("trailId", trailId)
            intent.putExtra("ownerId", ownerId)
            intent.putExtra("trainingId", trainingId)
            return intent
        }
    }
}
