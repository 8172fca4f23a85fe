/*
 * Shows a full-screen React Native "Celebration" screen for challenges the user has just finished.
 * The caller builds the launch intent with createIntent from a list of Challenge objects. That
 * intent carries a bundle mapping each challenge id to a completion value, plus an array of all
 * the ids. onCreate hands the bundle to the React component together with the current user id.
 * onResume reports the screen to analytics with the stored ids.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.ChallengeProgressManager
import horse.schvung.equilab.models.Challenge
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import app.lannetro.AppUtils

class CelebrationActivity : ReactBaseActivity() {

    /**
     * Filled in onCreate from the "challengeIds" extra; stays null if the extra is missing, and is
     * sent to analytics as it is.
     */
    private var challengeIds: List<String>? = null

    companion object {
        fun createIntent(context: Context, completedChallenges: List<Challenge>): Intent {
            val result = Intent(context, CelebrationActivity::class.java)

            val completedChallengesBundle = Bundle()

            completedChallenges.forEach {
                val ended = it.getHasEnded()
                if (ended != null) {
                    val completionValue = if (ended) {
                        // An ended challenge reports its converted progress only when some
                        // training was counted toward it, otherwise its goal; e.g. ended with no
                        // counted trainings and goal 10 gives 10.
                        it.convertedProgress.takeIf { _ -> it.countedTrainingIds.isNotEmpty() } ?: it.goal

                    } else {
                        it.goal
                    }
                    // Challenges whose ended state is null are left out of this bundle but still
                    // appear in the id array; a repeated id overwrites the earlier value.
                    completedChallengesBundle.putDouble(it.id, completionValue)
                }
            }
            result.putExtra("completedChallenges", completedChallengesBundle)

            result.putExtra("challengeIds", completedChallenges.map { it.id }.toTypedArray())

            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_react_black_background)

        val viewContainer = findViewById<FrameLayout>(R.id.react_native_base_view)
        viewContainer.addView(mReactRootView)

        val completedChallengesBundle = intent.getBundleExtra("completedChallenges")

        // Read here rather than at use so onResume, which runs after onCreate, has the ids ready.
        challengeIds = intent.getStringArrayExtra("challengeIds")?.toList()

        val props = Bundle().apply {
            putString("userId", AppUtils.getCurrentUserId())
            putBundle("completedChallenges", completedChallengesBundle)
        }
        // The React side receives the completion bundle unchanged under the same key it was packed
        // with.
        mReactRootView?.startReactApplication(
            mReactInstanceManager,
            "Celebration",
            props
        )
    }

    override fun onResume() {
        SegmentAnalyticsScreen.Celebration.trackScreen(
            mutableMapOf(
                "challenge_ids" to challengeIds
            )
        )

        super.onResume()
    }
}
