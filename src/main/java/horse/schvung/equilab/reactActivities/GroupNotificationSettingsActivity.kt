/*
 * Shows the React Native "GroupNotificationSettings" screen for one user and one group, both taken
 * from the intent that createIntent builds. The user id comes from the caller rather than from
 * AppUtils.currentUserId. The toolbar's back arrow finishes the activity, and analytics are
 * recorded after super.onResume.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import app.ui.binding.ReactBaseWithToolbarBinding

class GroupNotificationSettingsActivity : ReactBaseActivity() {
    private lateinit var binding: ReactBaseWithToolbarBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = binding.reactBaseToolbar
        toolbar.apply {
            title = getString(R.string.edit_group_group_notifications)
            navigationIcon = getDrawable(R.drawable.ic_arrow_back)
            setNavigationOnClickListener { onNavigationClick(it) }
        }

        binding.reactNativeBaseView.addView(createReactRootView())
        val param = Bundle()
        // Either prop is null if its extra was not supplied.
        param.putString("userId", intent.getStringExtra("userId"))
        param.putString("groupId", intent.getStringExtra("groupId"))
        createReactRootView()?.startReactApplication(reactInstanceManager(), "GroupNotificationSettings", param)
    }

    override fun onResume() {
        super.onResume()
        SegmentAnalyticsScreen.GroupNotificationSettings.trackScreen()
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    companion object {
        /**
         * Both ids are non-null parameters, so intents built here always carry both extras.
         */
        fun createIntent(context: Context, userId: String, groupId: String): Intent {
            val intent = Intent(context, GroupNotificationSettingsActivity::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("groupId", groupId)
            return intent
        }
    }
}
