/*
 * Displays a React Native summary of one challenge, with the toolbar installed as the support
 * action bar. createIntent carries the challenge id. onCreate passes that id, the user's picture
 * and the user id as props to the "ChallengeSummary" component. The help item in the toolbar menu
 * does not open anything on the native side; it sends a "showChallengeFaqDialog" event to the
 * React context. The same challenge id is reported to analytics on every resume.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import app.lannetro.AppUtils

class ChallengeSummaryActivity : ReactBaseActivity() {
    /**
     * Set in onCreate, which the activity lifecycle runs before onResume reads it; an empty string
     * stands in when the extra is missing.
     */
    private lateinit var challengeId: String

    companion object {
        fun createIntent(
            context: Context,
            challengeId: String
        ): Intent {
            val result = Intent(context, ChallengeSummaryActivity::class.java)
            result.putExtra("challengeId", challengeId)
            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(mReactRootView)
        val toolbar: Toolbar = binding.reactBaseToolbar
        toolbar.navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)

        // Installing the toolbar as the action bar makes onCreateOptionsMenu and
        // onSupportNavigateUp apply to it.
        setSupportActionBar(toolbar)

        challengeId = intent.getStringExtra("challengeId") ?: ""

        val props = Bundle().apply {
            putString("challengeId", challengeId)
            putString("picture", AppUtils.userPicture)
            putString("userId", AppUtils.getCurrentUserId())
        }

        mReactRootView?.startReactApplication(
            mReactInstanceManager,
            "ChallengeSummary",
            props
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_challenge, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_help_icon -> {
                // The event goes to whatever React context the app-wide host currently holds; if
                // reactCommunicatorModule is null, nothing is sent.
                reactCommunicatorModule?.sendEvent(
                    App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext,
                    "showChallengeFaqDialog",
                    null
                )
                // The superclass result is returned for the help item as well, so this branch does
                // not itself mark the click as consumed.
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        SegmentAnalyticsScreen.ChallengeSummary.trackScreen(
            mutableMapOf("challenge_id" to challengeId)
        )

        super.onResume()
    }

    /**
     * Posts the title change to the UI thread, so callers on other threads can set the title.
     */
    fun showTitle(title: String) {
        runOnUiThread { setTitle(title) }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }
}
