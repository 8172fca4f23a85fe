/*
 * Hosts the "Achievements" React Native component under a toolbar with a back chevron.
 * createIntent stores a bundle of achieved achievements and an optional profile user id. onCreate
 * passes on the current user's id, that bundle, the metric flag and a profile id, which falls back
 * to the current user's own id when none was given.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.DistanceShortUnit
import horse.schvung.equilab.models.enums.ScreenTrackingType
import app.lannetro.AppUtils

class AchievementsReactActivity : ReactBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val toolbar = binding.reactBaseToolbar
        toolbar.title = getString(R.string.general_achievements)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.chevron_left_bordeaux)
        toolbar.setNavigationOnClickListener { finish() }
        binding.reactNativeBaseView.addView(reactRootView())
        val initialProperties = Bundle()
        val userId = AppUtils.getCurrentUserId()
        initialProperties.putString("userId", userId)
        // getBundleExtra returns null if the extra is missing, and the property is then stored as
        // null.
        initialProperties.putBundle("achievedAchievements", intent.getBundleExtra("achievedAchievements"))
        initialProperties.putBoolean("isMetric", DistanceShortUnit.chosen() == DistanceShortUnit.METRIC)
        val profileUserId = intent.getStringExtra("profileUserId")
        // Because of this fallback, profileUserId is always set. Launched without one, both userId
        // and profileUserId carry the current user's id.
        if (profileUserId != null) {
            initialProperties.putString("profileUserId", profileUserId)
        } else {
            initialProperties.putString("profileUserId", userId)
        }
        reactRootView()?.setBackgroundResource(R.color.background_react_grey)
        reactRootView()?.startReactApplication(reactInstanceManager(), "Achievements", initialProperties)

    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "Achievements")
        super.onResume()
    }

    companion object {
        fun createIntent(context: Context, achievedAchievements: Bundle, profileUserId: String? = null): Intent {
            return Intent(context, AchievementsReactActivity::class.java).apply {
                putExtra("achievedAchievements", achievedAchievements)
                // Leaving the extra out when it is null makes getStringExtra return null, which
                // triggers the fallback in onCreate.
                if (profileUserId != null) {
                    putExtra("profileUserId", profileUserId)
                }
            }
        }
    }
}
