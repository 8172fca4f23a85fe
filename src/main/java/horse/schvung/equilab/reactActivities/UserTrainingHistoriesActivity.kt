/*
 * Shows one profile's trainings by starting the React "SocialFeed" app with isSocialFeed set to
 * false. The profile id and full name arrive as extras set by createIntent. Whether the profile is
 * the current user's chooses the toolbar title and is sent with the screen-tracking event on each
 * resume.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.lannetro.AppUtils
import app.ui.binding.ReactBaseWithToolbarBinding
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class UserTrainingHistoriesActivity : ReactBaseActivity() {
    private var profileId: String? = null

    /**
     * Recomputed on each read; a missing profile id equals the current user id only if that id is
     * also null.
     */
    private val isOwnProfile
        get() = profileId == AppUtils.getCurrentUserId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        profileId = intent.getStringExtra(PROFILE_ID_KEY)
        val fullName = intent.getStringExtra(FULL_NAME_KEY)

        val toolbar = binding.reactBaseToolbar

        // The user's own profile gets the my-trainings title; otherwise the full name is formatted
        // into the friend title, and a missing name is passed as null.
        val title = if (isOwnProfile) {
            getString(R.string.feed_title_my_trainings)
        }
        else getString(R.string.feed_title_friend_trainings, fullName)

        toolbar.title = title
        toolbar.navigationIcon = getDrawable(R.drawable.ic_chevron_left_black_24dp)
        toolbar.setNavigationOnClickListener { finishActivity(this, it) }

        val bundle = Bundle().apply {
            putString("profileId", profileId)
            putBoolean("isSocialFeed", false)
        }

        // The React app is started before the root view is added to the container.
        reactRootView?.setBackgroundResource(R.color.background_react_grey)
        reactRootView?.startReactApplication(reactManager, "SocialFeed", bundle)

        binding.reactNativeBaseView.addView(reactRootView)
    }

    override fun onResume() {
        super.onResume()
        val maps = mapOf(
            "profileId" to profileId,
            "isOwner" to isOwnProfile,
        )
        SegmentAnalyticsScreen.UserTrainings.trackScreen(maps)
    }

    companion object {
        private const val PROFILE_ID_KEY = "profileId"
        private const val FULL_NAME_KEY = "fullName"

        private fun finishActivity(activity: UserTrainingHistoriesActivity, view: View) = activity.finish()

        fun createIntent(context: Context, profileId: String, fullName: String): Intent {
            return Intent(context, UserTrainingHistoriesActivity::class.java).apply {
                putExtra(PROFILE_ID_KEY, profileId)
                putExtra(FULL_NAME_KEY, fullName)
            }
        }
    }
}
