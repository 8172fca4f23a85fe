/*
 * Shows the React Native "GroupMemberList" screen for the group named in the intent, under a
 * toolbar whose back arrow finishes the activity. The group id is the only initial prop. Each
 * resume records the member-list analytics screen before the base class resumes.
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

class GroupMemberListActivity : ReactBaseActivity() {
    /**
     * Assigned in onCreate, which is the only place that reads it.
     */
    private lateinit var binding: ReactBaseWithToolbarBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = binding.reactBaseToolbar
        toolbar.apply {
            title = getString(R.string.stable_profile_members)
            navigationIcon = getDrawable(R.drawable.ic_arrow_back)
            setNavigationOnClickListener { onNavigationClick(it) }
        }

        binding.reactNativeBaseView.addView(createReactRootView())
        val param = Bundle()
        // A missing extra yields a null groupId prop; createIntent always sets the extra.
        param.putString("groupId", intent.getStringExtra("groupId"))
        createReactRootView()?.startReactApplication(reactInstanceManager(), "GroupMemberList", param)
    }

    override fun onResume() {
        SegmentAnalyticsScreen.GroupMemberList.trackScreen()
        super.onResume()
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    companion object {
        fun createIntent(context: Context, groupId: String): Intent {
            val intent = Intent(context, GroupMemberListActivity::class.java)
            intent.putExtra("groupId", groupId)
            return intent
        }
    }
}
