/*
 * Shows one achievement in a React Native root view under a native toolbar. createIntent packs the
 * id, the profile flag, an optional goal and a user name into extras. onCreate reads them back,
 * picks the toolbar behaviour and passes them on, together with the unit preference, as initial
 * properties of the "AchievementDetails" component. onResume reports that screen name for tracking
 * before the superclass runs.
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

class AchievementDetailsActivity : ReactBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The !! operators throw NullPointerException if the activity starts without extras, so
        // launches should go through createIntent. getString can still return null for a missing
        // key.
        val achievementId: String? = intent!!.extras!!.getString("achievementId")
        val fromProfile: Boolean = intent!!.extras!!.getBoolean("fromProfile")
        val userName: String? = intent.extras?.getString("userName")
        var goal: Int? = null
        // The hasExtra check keeps goal null when it is absent, because getInt would otherwise
        // return 0, which cannot be told apart from a real goal of 0.
        if (intent!!.hasExtra("goal")) {
            goal = intent!!.extras!!.getInt("goal")
        }

        val toolbar = binding.reactBaseToolbar
        toolbar.title = getString(R.string.general_achievement)
        // When opened from a profile, a back chevron closes the screen. Otherwise the toolbar
        // shows menu_achievement_details, and a click on any of its items finishes the activity.
        if (fromProfile) {
            toolbar.setNavigationOnClickListener { finish() }
            toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.chevron_left_bordeaux)
        } else {
            toolbar.inflateMenu(R.menu.menu_achievement_details)
            toolbar.setOnMenuItemClickListener {
                finish()
                true
            }
        }
        binding.reactNativeBaseView.addView(reactRootView())
        val initialProperties = Bundle()
        initialProperties.putString("achievementId", achievementId)
        // The unit flag is read once at creation, so a later unit change does not reach this
        // component until the activity is created again.
        initialProperties.putBoolean("isMetric", DistanceShortUnit.chosen() == DistanceShortUnit.METRIC)
        initialProperties.putBoolean("fromProfile", fromProfile)
        initialProperties.putString("userName", userName)
        // When there is no goal the key is left out, so the component gets no goal property rather
        // than 0.
        if (goal != null) {
            initialProperties.putInt("goal", goal)
        }
        reactRootView()?.setBackgroundResource(R.color.background_react_grey)
        reactRootView()?.startReactApplication(reactInstanceManager(), "AchievementDetails", initialProperties)
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "AchievementDetails")
        super.onResume()
    }

    companion object {
        /**
         * The goal extra is written only when it is non-null, which is what the hasExtra check in
         * onCreate relies on. userName is stored even when it is null.
         */
        fun createIntent(context: Context, achievementId: String, fromProfile: Boolean = false, goal: Int? = null, userName: String? = null): Intent {
            val intentToReturn = Intent(context, AchievementDetailsActivity::class.java)
            intentToReturn.putExtra("achievementId", achievementId)
            intentToReturn.putExtra("fromProfile", fromProfile)
            intentToReturn.putExtra("userName", userName)
            if (goal != null) {
                intentToReturn.putExtra("goal", goal)
            }

            return intentToReturn
        }
    }
}
