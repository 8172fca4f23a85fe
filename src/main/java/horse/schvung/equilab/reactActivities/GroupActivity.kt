/*
 * Hosts the React Native "Group" screen inside a native activity with a toolbar, passing the
 * current user id, group id and display name as initial props. onCreate reads the group id from
 * the intent and starts the React app. It then calls loadMenuState, which fetches the stable and
 * the owner's public data on an IO coroutine and sets toolbar item visibility back on the UI
 * thread. A DataCache listener, keyed by this class's simple name, repeats that load when user
 * data changes and is removed in onDestroy. The stable field is filled by that load and read by
 * the map, share and analytics paths.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.LoadingDialog
import app.lannetro.simpleClassName
import app.lannetro.TrainingSync2
import app.ui.binding.ReactBaseWithToolbarBinding
import com.facebook.react.bridge.Arguments
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.iosParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.dynamiclinks.ktx.socialMetaTagParameters
import com.google.firebase.ktx.Firebase
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.social.SelectHorsesActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GroupActivity : ReactBaseActivity() {

    /**
     * Inflated in onCreate before anything reads it; the leave callback reaches the toolbar menu
     * through it.
     */
    private lateinit var binding: ReactBaseWithToolbarBinding
    /**
     * Assigned in onCreate from the intent extra, so menu handlers and shareGroupLink rely on
     * onCreate having run first.
     */
    private lateinit var groupId: String
    /**
     * Stays null until fetchStable returns a value, and keeps its last value if a later fetch
     * returns null; while null the map item does nothing and titles and analytics carry a null
     * name and type.
     */
    private var stable: Stable? = null

    /**
     * Shows a loading dialog and suspends until the short-link task finishes, resuming with the
     * link text on success or null on failure; both paths hide the dialog on the UI thread.
     */
    private suspend fun createInviteLink(groupId: String, username: String): String? {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.showLoading()
        return suspendCoroutine { cont ->
            // Create an invite link for the group.
            Firebase.dynamicLinks.shortLinkAsync {
                // The deep link carries the navigation target and the group id as query
                // parameters.
                link = Uri.parse("https://links.example?navigationId=groupInvite&groupId=$groupId")
                domainUriPrefix = getString(R.string.dynamic_link_domain)
                androidParameters(packageName) {
                    minimumVersion = 13359
                }
                iosParameters("IOS_BUNDLE_ID") {
                    appStoreId = "APP_STORE_ID"
                    minimumVersion = "5.221025.4247"
                }
                socialMetaTagParameters {
                    // The link preview title combines the inviting user's name with the stable
                    // name, which is null if the stable has not loaded yet.
                    title = getString(R.string.stable_profile_stable_invitation_title, username, stable?.name)
                    description = getString(R.string.stable_profile_stable_invitation_description, stable?.name)
                    imageUrl = Uri.parse("https://www.app.example/images/square_logo.png")
                }
            }.addOnSuccessListener { (it.shortLink).toString().let { url -> cont.resume(url) }
                runOnUiThread { loadingDialog.hideLoading() }
            }
                .addOnFailureListener {
                    // Resuming with null makes shareGroupLink skip the share sheet; the cause is
                    // reported as a non-fatal error.
                    cont.resume(null)
                    runOnUiThread { loadingDialog.hideLoading() }
                    CrashReporter.recordNonFatal(
                        Throwable("Failed to create a share link for group", it)
                    )
                }
        }
    }

    companion object {

        /**
         * The group id key names both the intent extra and the React prop, so both sides use the
         * same string.
         */
        private val EXTRA_GROUP_ID = "groupId"
        private val EXTRA_USER_ID = "userId"
        private val EXTRA_USERNAME = "username"

        /**
         * Exposes the private key so other code can read or write the same extra.
         */
        fun getGroupIdKey(): String {
            return EXTRA_GROUP_ID
        }

        fun createIntent(context: Context, groupId: String): Intent {
            val intent = Intent(context, GroupActivity::class.java)
            intent.putExtra(getGroupIdKey(), groupId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // reactRootView comes from the base activity and is placed in the layout's container
        // before the React app is started.
        binding.reactNativeBaseView.addView(reactRootView)

        val toolbar = binding.reactBaseToolbar
        toolbar.title = getString(R.string.general_group)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_back_chevron)
        toolbar.inflateMenu(R.menu.menu_group)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setOnMenuItemClickListener { handleMenuItem(it) }

        // Copy param to variable
        groupId = intent.getStringExtra(EXTRA_GROUP_ID)!!

        // Add initial properties
        val props = Bundle()
        // These three props are the initial properties handed to the "Group" React component.
        props.putString(EXTRA_USER_ID, AppUtils.getCurrentUserId())
        props.putString(EXTRA_GROUP_ID, groupId)
        props.putString(EXTRA_USERNAME, AppUtils.getUserDisplayName())

        // Until this asynchronous load finishes, items keep whatever visibility the menu resource
        // declares.
        loadMenuState(groupId, toolbar.menu)

        // Listen for future changes to membership.
        DataCache.getInstance().userDataListeners[simpleClassName()] = {
            loadMenuState(groupId, toolbar.menu)
        }

        reactRootView?.setBackgroundResource(R.color.background_react_grey)
        reactRootView?.startReactApplication(moduleName, "Group", props)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so the cache stops calling loadMenuState for this
        // screen.
        DataCache.getInstance().userDataListeners.remove(simpleClassName())

        super.onDestroy()
    }

    override fun onResume() {
        // Runs on every resume, including a return from the edit or settings screens.
        SegmentAnalyticsScreen.GroupProfile.trackScreen()

        super.onResume()
    }

    /**
     * Returns true for every handled id; any other id falls through to the default options
     * handling.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_group_edit -> {
                val intent =
                    EditGroupActivity.createIntent(applicationContext, id = groupId)
                startActivity(intent)
            }
            R.id.menu_group_leave -> {
                // Leaving calls setStableMembership with isAlreadyMember = true; a null callback
                // value is treated as success here, as in joinGroup.
                val syncWise = TrainingSync2()
                syncWise.setStableMembership(
                    groupId,
                    isAlreadyMember = true,
                    activity = this
                ) {
                    if (it == null) {
                        // Edit, delete and leave are hidden at once instead of waiting for a
                        // reload, and React is told through "onLeftStable".
                        binding.reactBaseToolbar.menu?.findItem(R.id.menu_group_edit)?.isVisible = false
                        binding.reactBaseToolbar.menu?.findItem(R.id.menu_group_delete)?.isVisible = false
                        binding.reactBaseToolbar.menu?.findItem(R.id.menu_group_leave)?.isVisible = false
                        val params = Arguments.createMap().apply {
                            putString("stableId", groupId)
                        }
                        val communicatorModule = communicatorModule()
                        if (communicatorModule != null) {
                            // The current React context can be null and is passed on as is.
                            val reactContext = App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext
                            communicatorModule.sendEvent(reactContext, "onLeftStable", params)
                        }
                    }
                }
            }
            R.id.menu_group_map -> {
                // Acts only when both coordinates are known, matching the hasLocation check that
                // controls the item's visibility.
                val lat = stable?.lat
                val lon = stable?.lon
                if (lat != null && lon != null) {
                    openMap(lat = lat, lon = lon)
                }
            }
            R.id.menu_group_delete -> {
                val dialogBuilder = AlertDialog.Builder(this).apply {
                    setTitle(R.string.stable_delete_title)
                    setMessage(R.string.stable_delete_message)
                    setPositiveButton(R.string.general_delete) { _, _ ->
                        Stable.documentRef(groupId).delete()
                            .addOnSuccessListener {
                                finish()
                            }
                            .addOnFailureListener {
                                CrashReporter.recordNonFatal(
                                    Throwable("Failed to delete group", it)
                                )
                            }
                    }
                    setNegativeButton(R.string.general_cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
                dialogBuilder.show()
            }
            R.id.menu_notification_settings -> {
                // Settings open only when a current user id exists; otherwise the tap does nothing
                // but still counts as handled.
                val userId = AppUtils.getCurrentUserId()
                if (userId != null) {
                    val intent = GroupNotificationSettingsActivity.createIntent(
                        this,
                        userId,
                        groupId
                    )
                    startActivity(intent)
                }
            }
            R.id.menu_report -> {
                val userId = AppUtils.getCurrentUserId()
                // Opens a prefilled report form in a browser with the user id, the group id and a
                // fixed "group profile" source label.
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://docs.google.com/forms/d/e/REPORT_FORM_ID/viewform?usp=pp_url" +
                                "&entry.671963211=$userId" +
                                "&entry.1006944597=$groupId" +
                                "&entry.1122153722=group profile"
                    )
                )
                startActivity(intent)
            }
            R.id.menu_group_shared_horses -> {
                val intent = SelectHorsesActivity.createIntent(this, stableId = groupId)
                startActivity(intent)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Uses the same membership call as leaving but with isAlreadyMember = false; a non-null
     * callback value is reported with the group id, while null sends "onJoinStable" to React and
     * logs a join event.
     */
    private fun joinGroup() {
        val syncWise = TrainingSync2()
        syncWise.setStableMembership(
            groupId,
            isAlreadyMember = false,
            activity = this
        ) {
            if (it != null) {
                CrashReporter.recordNonFatal(
                    Throwable("Failed to join group"),
                    mapOf("groupId" to groupId, "error" to it)
                )
            } else {
                val params = Arguments.createMap().apply {
                    putString("stableId", groupId)
                }
                val communicatorModule = communicatorModule()
                if (communicatorModule != null) {
                    val reactContext = App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext
                    communicatorModule.sendEvent(reactContext, "onJoinStable", params)
                }
                SegmentAnalyticsEvent.GroupJoined.trackEvent(
                    mapOf("name" to stable?.name, "group_id" to groupId, "type" to stable?.type)
                )
            }
        }
    }

    private fun openMap(lat: Double, lon: Double) {
        // A geo URI with a query at the coordinates, e.g. lat 52.5 and lon 13.4 give
        // "geo:0,0?q=52.5,13.4".
        val gmmIntentUri = Uri.parse("geo:0,0?q=$lat,$lon")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri).apply {
            setPackage("com.google.android.apps.maps")
        }
        // If no activity resolves for the Maps package, the same coordinates open as a web search
        // URL instead.
        if (mapIntent.resolveActivity(packageManager) != null) {
            startActivity(mapIntent)
        } else {
            val webIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=$lat,$lon")
            val webIntent = Intent(Intent.ACTION_VIEW, webIntentUri)
            startActivity(webIntent)
        }
    }

    private fun loadMenuState(groupId: String, menu: Menu) {
        // Network fetches run on the IO dispatcher, and menu changes are posted back with
        // runOnUiThread because views must be touched on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val syncWise = TrainingSync2()
            // A null fetch result ends the load early, leaving both stable and the menu as they
            // were.
            stable = syncWise.fetchStable(groupId) ?: return@launch
            val userData = DataCache.getInstance().userData
            var isOwnerInGroup = false
            val ownerId = stable?.ownerId
            // A null or empty owner id skips the owner lookup, so isOwnerInGroup stays false.
            if (ownerId != null && ownerId != "") {
                val ownerPublicData = TrainingSync2().fetchPublicUser(ownerId)
                // The owner counts as a member only if their public profile's stables map contains
                // this group id.
                isOwnerInGroup = ownerPublicData?.stables?.keys?.contains(groupId) == true
            }
            val owner = ownerId == userData?.id
            // Copied into a val so the UI lambda captures a fixed value rather than the var.
            val ownerInGroup = isOwnerInGroup
            val userInGroup = userData?.stables?.keys?.contains(groupId) == true
            val hasLocation = stable?.lat != null && stable?.lon != null
            runOnUiThread {
                setMenuItemsVisible(menu, owner, ownerInGroup, userInGroup, hasLocation)
            }
        }
    }

    private fun setMenuItemsVisible(
        menu: Menu,
        owner: Boolean,
        ownerInGroup: Boolean,
        userInGroup: Boolean,
        hasLocation: Boolean
    ) {
        // Edit shows for the owner, or for anyone once the owner has left: owner = false with
        // ownerInGroup = true hides it, while owner = false with ownerInGroup = false shows it.
        val editVisible = owner || !ownerInGroup
        menu.findItem(R.id.menu_group_edit)?.isVisible = editVisible
        menu.findItem(R.id.menu_group_leave)?.isVisible = userInGroup
        menu.findItem(R.id.menu_group_delete)?.isVisible = owner
        menu.findItem(R.id.menu_group_shared_horses)?.isVisible = userInGroup
        menu.findItem(R.id.menu_group_map)?.isVisible = hasLocation
        // Reporting is offered to everyone except the owner.
        menu.findItem(R.id.menu_report)?.isVisible = owner.not()
        menu.findItem(R.id.menu_notification_settings)?.isVisible = userInGroup
    }

    fun shareGroupLink() {
        // Falls back to an empty name when user data or the first name is missing.
        val senderName = DataCache.getInstance().userData?.firstName ?: ""
        // Runs on the main dispatcher because the loading dialog and startActivity need the UI
        // thread; createInviteLink suspends without blocking it.
        CoroutineScope(Dispatchers.Main).launch {
            val url = createInviteLink(groupId, senderName)
            // A null link means creation failed, so neither the share sheet nor the analytics
            // event fires.
            if (url != null) {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, url)
                    putExtra(
                        Intent.EXTRA_SUBJECT,
                        getString(
                            R.string.stable_profile_stable_invitation_title,
                            senderName,
                            stable?.name
                        )
                    )
                }

                val shareIntent = Intent.createChooser(sendIntent, "Share")
                startActivity(shareIntent)

                // The event is logged once the chooser is launched, whether or not the user then
                // picks a target.
                SegmentAnalyticsEvent.GroupLinkSent.trackEvent(
                    mapOf(
                        "group_id" to groupId,
                        "user_id" to AppUtils.getCurrentUserId(),
                        "type" to stable?.type
                    )
                )
            }
        }
    }
}
