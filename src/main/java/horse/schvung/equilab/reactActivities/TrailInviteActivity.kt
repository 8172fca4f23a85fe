/*
 * Opens the "TrailInvite" React Native screen for sharing a trail, under a toolbar with a close
 * button. createIntent packs the trail id, user id, user name and invite link as extras. onCreate
 * reads the same keys back and passes them unchanged as initial props, so the keys must stay
 * identical in both places.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R

class TrailInviteActivity : ReactBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(reactNativeView)
        binding.reactBaseToolbar.apply {
            title = getString(R.string.trails_share_trail)
            // The group menu is inflated into the toolbar before the navigation icon and close
            // handler are set.
            inflateMenu(R.menu.menu_group)
            navigationIcon = ContextCompat.getDrawable(
                this@TrailInviteActivity,
                R.drawable.ic_close
            )
            setNavigationOnClickListener {
                finish()
            }
        }
        val initialProperties = Bundle()
        // Missing extras become empty strings, so the React screen always receives four string
        // props.
        val trailId = intent.getStringExtra("trailId") ?: ""
        val userId = intent.getStringExtra("userId") ?: ""
        // The extra and prop key is "username", even though the Kotlin names use userName.
        val userName = intent.getStringExtra("username") ?: ""
        val inviteLink = intent.getStringExtra("inviteLink") ?: ""

        initialProperties.putString("trailId", trailId)
        initialProperties.putString("userId", userId)
        initialProperties.putString("username", userName)
        initialProperties.putString("inviteLink", inviteLink)

        // The grey background is applied before the React application starts.
        reactNativeView?.setBackgroundResource(R.color.background_react_grey)

        reactNativeView?.startReactApplication(
            instanceManager,
            "TrailInvite",
            initialProperties
        )
    }

    companion object {
        fun createIntent(
            context: Context,
            trailId: String,
            userId: String,
            userName: String,
            inviteLink: String
        ): Intent {
            // Each parameter is stored under the key that onCreate reads.
            val intent = Intent(context, TrailInviteActivity::class.java)
            intent.putExtra("trailId", trailId)
            intent.putExtra("userId", userId)
            intent.putExtra("username", userName)
            intent.putExtra("inviteLink", inviteLink)
            return intent
        }
    }
}
