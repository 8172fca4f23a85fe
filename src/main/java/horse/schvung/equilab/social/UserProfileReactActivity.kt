/*
 * Hosts the React Native "UserProfile" screen inside a native toolbar activity and drives that
 * toolbar's options menu from the Firestore relationship between the viewer and the shown user.
 * While resumed, a snapshot listener copies the relationship's status, live-tracking flag and
 * owner into three fields, and then recomputes which menu items are visible. Menu actions launch
 * coroutines that write or delete relationship documents; their results come back only through
 * that listener. A local broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * lets the React side rename the toolbar title.
 */
package horse.schvung.equilab.social

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.ui.binding.ReactBaseWithToolbarBinding
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Relationship
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import base.ReactBaseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class UserProfileReactActivity : ReactBaseActivity() {
    companion object {
        /**
         * The "profileUserId" extra set here is required: getProfileUserId reads it with a
         * non-null assertion, so starting the activity without it throws on first use.
         */
        fun createIntent(context: Context, userProfileId: String): Intent {
            val intent = Intent(context, UserProfileReactActivity::class.java)
            intent.putExtra("profileUserId", userProfileId)
            return intent
        }
    }

    // region Properties

    private var listenerRegistration: ListenerRegistration? = null
    /**
     * Null until onCreateOptionsMenu runs, and it stays null on the viewer's own profile path as
     * far as items go, because no items are inflated there.
     */
    private var menu: Menu? = null
    /**
     * Holds the "status" string of the relationship document, or null when the document does not
     * exist, so the menu falls back to its default items.
     */
    private var relationshipStatus: String? = null
    private var isOwnRelationship: Boolean? = null
    private var liveTrackingEnabled: Boolean? = null

    private lateinit var binding: ReactBaseWithToolbarBinding
    private var responseReceiver: ResponseReceiver? = null

    private var screenName = "UserProfile"

    override fun getScreenName(): String = screenName

    private fun getProfileUserId() = intent.getStringExtra("profileUserId")!!

    private fun registerResponseReceiver() {
        // The action string must match the one the React side broadcasts with, and the default
        // category is added so that the filter also matches broadcasts that carry it.
        val filter =
            IntentFilter("UserProfileReactActivity\$ResponseReceiver.MyMessage")
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        val receiver = ResponseReceiver()
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
        responseReceiver = receiver
    }
    // endregion

    // region Lifecycle methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar: Toolbar = binding.reactBaseToolbar
        toolbar.title = resources.getString(R.string.profile_profile)
        toolbar.navigationIcon = this.getDrawable(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)

        // The React root view is attached before startReactApplication so the JS screen renders
        // into this layout's container.
        binding.reactNativeBaseView.addView(reactRootView)

        val initialProps = Bundle()
        initialProps.putString("profileUserId", getProfileUserId())
        initialProps.putString("userId", AppUtils.getCurrentUserId())

        // Registered before the React app starts, so a title broadcast sent during the first
        // render is not missed.
        registerResponseReceiver()

        reactRootView?.startReactApplication(
            reactInstanceManager,
            "UserProfile",
            initialProps
        )
    }

    override fun onDestroy() {
        responseReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    // endregion

    // region Menu Management

    /*
    blocked - if userId == viewer shows 'Unblock' otherwise shows no items
    accepted - shows remove or live tracking options
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        // On the viewer's own profile no items are inflated, so later updateMenuVisibility calls
        // find no items to change.
        if (!isOwnProfile()) {
            menuInflater.inflate(R.menu.menu_person_profile, menu)
            updateMenuVisibility()
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun updateMenuVisibility() {
        // Returns early when the menu is not yet created; onCreateOptionsMenu calls this again
        // once it exists, so a snapshot that arrives first is not lost.
        val menu = this.menu ?: return

        // Hide all items by default
        menu.findItem(R.id.menu_add_friend).setVisible(false)
        // These items are reset on every call because a snapshot can arrive at any time. The
        // add-friend and request items are never made visible again here, and menu_report is not
        // touched, so it keeps its XML visibility.
        menu.findItem(R.id.menu_remove_friend).setVisible(false)
        menu.findItem(R.id.menu_friend_request).setVisible(false)
        menu.findItem(R.id.menu_friend_request_accept).setVisible(false)
        menu.findItem(R.id.menu_friend_request_decline).setVisible(false)
        menu.findItem(R.id.menu_friend_request_cancel).setVisible(false)
        menu.findItem(R.id.menu_friend_live_tracking_access).setVisible(false)
        menu.findItem(R.id.menu_friend_live_tracking_disable).setVisible(false)

        val deleteFriend = menu.findItem(R.id.menu_remove_friend)
        val enableTracking = menu.findItem(R.id.menu_friend_live_tracking_access)
        val disableTracking = menu.findItem(R.id.menu_friend_live_tracking_disable)
        val block = menu.findItem(R.id.menu_block)
        val unblock = menu.findItem(R.id.menu_unblock)
        // Defaults for a missing document or an unknown status. For example, with no relationship
        // document relationshipStatus is null, no branch matches, and only block (plus the
        // untouched items) stays visible.
        block.isVisible = true
        unblock.isVisible = false

        // Determine which items to show based on relationship
        when (relationshipStatus) {
            "accepted" -> {
                // User is already friends - show remove, block, and live tracking options
                deleteFriend.isVisible = true
                unblock.isVisible = false
                block.isVisible = true

                // Live tracking toggles appear only for premium viewers, and exactly one of the
                // pair is shown. For example, liveTracking true shows "disable", while false or a
                // missing field shows "access".
                if (AppUtils.hasPremium()) {
                    // Show live tracking options for premium users
                    if (liveTrackingEnabled == true) {
                        disableTracking.isVisible = true
                        enableTracking.isVisible = false
                    } else {
                        enableTracking.isVisible = true
                        disableTracking.isVisible = false
                    }
                } else {
                    enableTracking.isVisible = false
                    disableTracking.isVisible = false
                }
            }
            "blocked" -> {
                // For example, if the viewer blocked the user, the block write stored userId equal
                // to the viewer, so this is true: unblock shows and block hides. If the other user
                // blocked the viewer, neither shows.
                if (isOwnRelationship == true) {
                    // The viewer blocked the user - show unblock
                    unblock.isVisible = true
                    block.isVisible = false
                } else if (isOwnRelationship == false) {
                    // Got blocked by the user - show neither block nor unblock
                    unblock.isVisible = false
                    block.isVisible = false
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_remove_friend -> {
                // When no user is signed in, nothing runs, but the item is still reported as
                // handled.
                AppUtils.getCurrentUserId()?.let { userId ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // The spinner is shown around the suspend call. The helpers catch their
                        // own exceptions, so the hide step still runs after a failed write.
                        setLoadingState(true)
                        removeRelationship(userId, getProfileUserId())
                        setLoadingState(false)
                    }
                }
                return true
            }
            R.id.menu_block -> {
                AppUtils.getCurrentUserId()?.let { userId ->
                    CoroutineScope(Dispatchers.Main).launch {
                        setLoadingState(true)
                        blockRelationship(userId, getProfileUserId())
                        setLoadingState(false)
                    }
                }
                return true
            }
            R.id.menu_unblock -> {
                AppUtils.getCurrentUserId()?.let { userId ->
                    CoroutineScope(Dispatchers.Main).launch {
                        setLoadingState(true)
                        // Unblocking deletes both relationship documents, the same way as removing
                        // a friend, rather than resetting the status.
                        removeRelationship(userId, getProfileUserId())
                        setLoadingState(false)
                    }
                }
                return true
            }
            R.id.menu_friend_live_tracking_disable -> {
                AppUtils.getCurrentUserId()?.let { userId ->
                    CoroutineScope(Dispatchers.Main).launch {
                        setLoadingState(true)
                        updateLiveTracking(false, userId, getProfileUserId())
                        setLoadingState(false)
                    }
                }
                return true
            }
            R.id.menu_friend_live_tracking_access -> {
                AppUtils.getCurrentUserId()?.let { userId ->
                    CoroutineScope(Dispatchers.Main).launch {
                        setLoadingState(true)
                        updateLiveTracking(true, userId, getProfileUserId())
                        setLoadingState(false)
                    }
                }
                return true
            }
            R.id.menu_report -> {
                // Opens a prefilled web form with the viewer id and the profile id, handled by
                // whichever app resolves ACTION_VIEW for the URL.
                val itemUrl = "https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform?usp=pp_url&entry.671963211=${AppUtils.getCurrentUserId()}&entry.1006944597=${getProfileUserId()}&entry.1122153722=user profile"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(itemUrl))
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // endregion

    // region Firebase Operations

    private fun onRelationshipChanged(userId: String, ds: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        if (e == null) {
            // A missing document gives a null snapshot field, so the status and the tracking flag
            // become null and isOwnRelationship becomes false, because null never equals the
            // non-null userId.
            relationshipStatus = ds?.getString("status")
            liveTrackingEnabled = ds?.getBoolean("liveTracking")
            isOwnRelationship = ds?.getString("userId") == userId

            // Reports relationship documents whose requestedAt is stored as a string
            val requestedAtData = ds?.get("requestedAt")
            // Reports the document only, without changing what the screen does; the menu is still
            // updated below.
            if (requestedAtData is String) {
                CrashReporter.recordSevereNonFatal(Throwable("requestedAt was string"), mapOf(
                    Pair("userId", userId),
                    Pair("profileUserId",getProfileUserId()),
                    Pair("requestedAt", requestedAtData)
                ))
            }
            // The menu is refreshed on each successful snapshot, including ones caused by this
            // activity's own writes, which is how menu actions become visible.
            updateMenuVisibility()
        } else {
            // On listener failure the fields keep their previous values and the menu is not
            // refreshed.
            CrashReporter.recordSevereNonFatal(Throwable("Listener for relationship failed", e), mutableMapOf(
                Pair("userId", userId),
                Pair("profileUserId", getProfileUserId()))
            )
        }
    }

    private suspend fun blockRelationship(userId: String, friendId: String) {
        try {
            withContext(Dispatchers.IO) {
                // A merge write keeps the other fields in each document, such as liveTracking, and
                // only sets the status and who blocked.
                val data = mapOf(
                    "status" to "blocked",
                    "userId" to userId
                )
                // Both directions are written concurrently as separate writes; if either throws,
                // awaitAll rethrows it to the catch below, so one side may already be written.
                val blockRequest1 = async {
                    Relationship.documentRef(userId, friendId)
                        .set(data, SetOptions.merge())
                        .await()
                }
                val blockRequest2 = async {
                    Relationship.documentRef(friendId, userId)
                        .set(data, SetOptions.merge())
                        .await()
                }
                // The function waits for both writes before returning, so the caller's loading
                // state covers them.
                listOf(blockRequest1, blockRequest2).awaitAll()
            }
        } catch (e: Exception) {
            CrashReporter.recordSevereNonFatal(Throwable("Blocking relationship failed", e), mutableMapOf(
                Pair("userId", userId),
                Pair("profileUserId", friendId))
            )
        }
    }

    private suspend fun removeRelationship(userId: String, friendId: String) {
        try {
            withContext(Dispatchers.IO) {
                // Deletes both directional documents concurrently; deleting a document that does
                // not exist does not throw in Firestore.
                val removeRequest1 = async {
                    Relationship.documentRef(userId, friendId).delete().await()
                }
                val removeRequest2 = async {
                    Relationship.documentRef(friendId, userId).delete().await()
                }
                listOf(removeRequest1, removeRequest2).awaitAll()
            }
        } catch (e: Exception) {
            CrashReporter.recordSevereNonFatal(Throwable("Removing relationship failed", e), mutableMapOf(
                Pair("userId", userId),
                Pair("profileUserId", friendId))
            )
        }
    }

    /**
     * Only the friend-side document (friendId, userId) is changed. Firestore update fails when
     * that document does not exist, and the failure is recorded instead of thrown.
     */
    private suspend fun updateLiveTracking(status: Boolean, userId: String, friendId: String) {
        try {
            withContext(Dispatchers.IO) {
                val data = mapOf("liveTracking" to status)
                Relationship.documentRef(friendId, userId)
                    .update(data)
                    .await()
            }
        } catch (e: Exception) {
            CrashReporter.recordSevereNonFatal(Throwable("Updating live tracking failed", e), mutableMapOf(
                Pair("userId", userId),
                Pair("profileUserId", friendId))
            )
        }
    }

    private fun isOwnProfile(): Boolean {
        // Compares against a possibly null current user id, so when no one is signed in this is
        // false for any profile.
        return getProfileUserId() == AppUtils.getCurrentUserId()
    }

    // endregion

    // region Loading State

    private fun setLoadingState(showLoading: Boolean) {
        // Posts to the UI thread, or runs at once when already on it, so callers on any dispatcher
        // can use it.
        runOnUiThread {
            val visibility = if (showLoading) View.VISIBLE else View.GONE
            binding.loading.visibility = visibility
        }
    }

    // endregion

    // region Screen Lifecycle

    override fun onResume() {
        val userId = AppUtils.getCurrentUserId()
        // The listener is attached on each resume and removed in onPause, so snapshots arrive only
        // while the screen is in front.
        if (userId != null && !isOwnProfile()) {
            listenerRegistration =
                UserData.documentRef(getProfileUserId())
                    .collection("relationships")
                    .document(userId)

                    .addSnapshotListener { snapshot, exception ->
                        onRelationshipChanged(
                            userId,
                            snapshot,
                            exception
                        )
                    }
        }

        // Reports the screen view on every resume, flagging whether the viewer is looking at their
        // own profile.
        SegmentAnalyticsScreen.UserProfile.trackScreen(
            mutableMapOf(
                Pair("user_id", getProfileUserId()),
                Pair("viewing_self", getProfileUserId() == AppUtils.getCurrentUserId())
            )
        )
        super.onResume()
    }

    override fun onPause() {
        // Pairs with the registration in onResume; without this, each resume would add another
        // live listener.
        listenerRegistration?.remove()
        super.onPause()
    }

    // endregion

    // region Inner Classes

    inner class ResponseReceiver : BroadcastReceiver() {
        /**
         * Runs on the main thread, because LocalBroadcastManager delivers there, so the toolbar
         * can be changed directly.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                val userId = intent.getStringExtra("userId")
                val username = intent.getStringExtra("username")
                // The title changes only for the profile this activity shows, so broadcasts about
                // other users are ignored. Empty strings are rejected, but a missing extra (null)
                // passes these checks.
                if (userId != "" && username != "" && userId == getProfileUserId()) {
                    binding.reactBaseToolbar.title =
                        getString(R.string.user_profile_title, username)
                }
            }
        }
    }
    // endregion
}
