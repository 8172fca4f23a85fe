/*
 * Shows the React Native "FilterTrails" screen under a toolbar, seeded with filter parameters
 * supplied by the caller. Callers build the launch intent with createIntent, which stores the
 * bundle under a private key. onCreate reads that bundle back and passes it to JS as the
 * initialFilterParameters prop. The back arrow finishes the activity, and each resume records the
 * trail list analytics screen.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import app.ui.binding.ReactBaseWithToolbarBinding

class FilterTrailsActivity : ReactBaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = findViewById<Toolbar>(R.id.react_base_toolbar)
        // findViewById can return null if the layout lacks this id, hence the safe call; in that
        // case the screen gets no title and no back arrow.
        toolbar?.apply {
            title = getString(R.string.trails_filter_title)
            navigationIcon =
                ContextCompat.getDrawable(this@FilterTrailsActivity, R.drawable.ic_arrow_back)
            setNavigationOnClickListener { onNavigationClick(it) }
        }

        // If the caller passed null or the extra is absent, getBundleExtra returns null and JS
        // receives a null prop.
        val bun = bundleOf(
            "initialFilterParameters" to intent.getBundleExtra(FILTER_PARAMETERS_KEY),
        )

        findViewById<FrameLayout>(R.id.react_native_base_view).addView(createReactRootView())
        createReactRootView()?.setBackgroundResource(R.color.background_react_grey)
        createReactRootView()?.startReactApplication(
            reactInstanceManager(),
            "FilterTrails",
            bun)
    }

    override fun onResume() {
        SegmentAnalyticsScreen.TrailList.trackScreen()
        super.onResume()
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    companion object {
        /**
         * filterParameters may be null and is stored exactly as given.
         */
        fun createIntent(context: Context, filterParameters: Bundle?): Intent {
            val intent = Intent(context, FilterTrailsActivity::class.java)
            intent.putExtra(FILTER_PARAMETERS_KEY, filterParameters)
            return intent
        }


        private const val FILTER_PARAMETERS_KEY = "filterParameters"
    }
}
