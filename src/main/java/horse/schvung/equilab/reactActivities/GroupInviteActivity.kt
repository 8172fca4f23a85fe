/*
 * Hosts the React Native "GroupInvite" screen for one group, using extras written by createIntent:
 * group id, invite link, group name and an after-creation flag. onCreate requires the three
 * strings, adds the user's display name and id, and starts the JS app with them as props. The flag
 * is kept in a field and only matters when the back arrow is pressed.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.lannetro.AppUtils
import base.ReactBaseActivity
import horse.schvung.equilab.R
import app.ui.binding.ReactBaseWithToolbarBinding

class GroupInviteActivity : ReactBaseActivity() {
    /**
     * Both lateinit fields are assigned in onCreate; reading either one earlier throws.
     */
    private lateinit var groupId: String
    private lateinit var binding: ReactBaseWithToolbarBinding
    private var afterCreation = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(createReactRootView())

        // Defaults to false when the caller left the flag out.
        afterCreation = intent.getBooleanExtra(isAfterCreationKey, false)

        val toolbar = binding.reactBaseToolbar
        toolbar.apply {
            title = getString(R.string.group_group_invite)
            inflateMenu(R.menu.menu_group)

            navigationIcon = ContextCompat.getDrawable(this@GroupInviteActivity, R.drawable.ic_arrow_back)
            setNavigationOnClickListener { onNavigationClick(it) }
        }

        // Each !! throws if its extra is missing, so the activity must be launched with all three
        // strings; createIntent always supplies them.
        groupId = intent.getStringExtra("groupId")!!
        val bunInviteLink = intent.getStringExtra(inviteLinkKey)!!
        val bunGroupName = intent.getStringExtra(groupNameKey)!!

        val bundle = Bundle()
        bundle.putString("groupId", groupId)
        bundle.putString(inviteLinkKey, bunInviteLink)
        bundle.putString(groupNameKey, bunGroupName)
        bundle.putString(usernameKey, AppUtils.getUserDisplayName())
        bundle.putString(userIdKey, AppUtils.currentUserId)

        createReactRootView()?.setBackgroundResource(R.color.background_react_grey)
        createReactRootView()?.startReactApplication(
            reactInstanceManager(),
            "GroupInvite",
            bundle
        )
    }

    private fun onNavigationClick(view: View) {
        // Result code 20408 is reported to the caller only when the screen was opened right after
        // group creation. Otherwise the result stays at the default, cancelled.
        if (afterCreation) {
            setResult(20408)
        }
        finish()
    }

    /**
     * The public keys let other classes read or write the same extras, while usernameKey and
     * userIdKey are used only as prop names sent to JS.
     */
    @Suppress("unused")
    companion object {
        val inviteLinkKey: String = "inviteLink"

        val groupNameKey: String = "groupName"

        private val usernameKey: String = "username"

        private val userIdKey: String = "userId"

        val isAfterCreationKey: String = "isAfterCreation"

        fun createIntent(
            context: Context,
            groupId: String,
            inviteLink: String,
            groupName: String,
            isAfterCreation: Boolean
        ): Intent {
            val intent = Intent(context, GroupInviteActivity::class.java)
            intent.putExtra("groupId", groupId)
            intent.putExtra(inviteLinkKey, inviteLink)
            intent.putExtra(groupNameKey, groupName)
            intent.putExtra(isAfterCreationKey, isAfterCreation)
            return intent
        }
    }
}
