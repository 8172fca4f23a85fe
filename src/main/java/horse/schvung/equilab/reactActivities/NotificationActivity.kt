/*
 * Shows the user's notification screen as a React Native component under a toolbar with a back
 * arrow that closes the activity. A feature flag chooses between the "NotificationCenter" and
 * "UserNotifications" components, and both get the current user id as a prop.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.ScreenTrackingType

import app.lannetro.AppUtils

import app.ui.binding.ReactBaseWithToolbarBinding

class NotificationActivity : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = binding.reactBaseToolbar
        toolbar.title = getString(R.string.settings_notifications)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.arrow_left)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        val params = Arguments.createMap().apply {
            putString("userId", AppUtils.currentUserId)
        }

        val bundle = Arguments.toBundle(params)
        binding.reactNativeBaseView.addView(reactRootView)

        // The flag is checked once at creation; flipping it later does not swap the component in
        // this activity.
        val name = if (FeatureFlag.NOTIFICATION_CENTER_UPDATES.enabled()) "NotificationCenter" else "UserNotifications"
        reactRootView?.startReactApplication(instanceManager, name, bundle)
    }

    override fun onResume() {
        // Screen tracking always reports "UserNotifications", whichever component was started, and
        // runs before super.onResume.
        ScreenTrackingType.setReactScreen(this, "UserNotifications")
        super.onResume()
    }
}
