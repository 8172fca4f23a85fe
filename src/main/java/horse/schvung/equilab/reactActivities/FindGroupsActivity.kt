/*
 * Opens the React Native "FindGroups" screen with a toolbar and passes the current user id as its
 * only initial prop. The toolbar comes from view binding, so it needs no null check, and its back
 * arrow finishes the activity. Every resume records the FindGroups analytics screen before the
 * base class resumes.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.lannetro.AppUtils
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import app.ui.binding.ReactBaseWithToolbarBinding

class FindGroupsActivity : ReactBaseActivity() {
    override fun onResume() {
        SegmentAnalyticsScreen.FindGroups.trackScreen()
        super.onResume()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = binding.reactBaseToolbar
        toolbar.apply {
            title = getString(R.string.group_title)
            navigationIcon = ContextCompat.getDrawable(this@FindGroupsActivity, R.drawable.ic_arrow_back)
            setNavigationOnClickListener { onNavigationClick(it) }
        }

        binding.reactNativeBaseView.addView(createReactRootView())
        createReactRootView()?.setBackgroundResource(R.color.background_react_grey)

        val param = Bundle()
        param.putString("userId", AppUtils.currentUserId)

        // The module name must match a component registered on the JS side, and the bundle becomes
        // that component's initial props.
        createReactRootView()?.startReactApplication(
            reactInstanceManager(),
            "FindGroups",
            param,
        )
    }

    private fun onNavigationClick(view: View) {
        finish()
    }
}
