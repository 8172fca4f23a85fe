/*
 * Shows one stable's profile screen for the id in the "stableID" intent extra: name, note, map
 * position, a live rider list, a team chat card, a shop card, and actions to join, leave, edit,
 * delete and invite. While the screen is resumed, a Firestore snapshot listener feeds
 * handleStableSnapshot. That method stores the stable, updates the header, caches it, places it on
 * the map and starts a background rider-id query that then recomputes the menu and invite
 * permissions. Membership checks read the cached user data in DataCache rather than the listener.
 * Join, leave and delete outcomes go to React Native as events through a ReactCommunicatorModule
 * that is rebuilt on each onResume.
 */
package horse.schvung.equilab.social

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import horse.schvung.equilab.R
import horse.schvung.equilab.models.PublicUserData
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.local.RiderHolder
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.reactActivities.ChatActivity
import horse.schvung.equilab.reactActivities.EditGroupActivity
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.LoadingDialog
import app.lannetro.simpleClassName
import app.lannetro.TrainingSync2
import app.ui.binding.StableProfileBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class StableProfileActivity : AppCompatActivity() {

    /**
     * Live adapter over each public user whose stables map has this stable's id set to true. It is
     * built once in setupRiderList, and setLifecycleOwner starts and stops its listening with the
     * activity.
     */
    private var riderAdapter: FirestoreRecyclerAdapter<PublicUserData, RiderHolder>? = null
    /**
     * Added in onResume and removed in onPause, so stable updates arrive only while the screen is
     * in the foreground. Each onResume replaces it with a new registration.
     */
    private var listenerRegistration: ListenerRegistration? = null
    /**
     * Latest stable decoded from a snapshot. It stays null until the first existing document
     * arrives, and updateMenuVisibility does nothing while it is null.
     */
    private var stable: Stable? = null
    /**
     * Ids of users whose public data lists this stable. queryRiderIds fills it after each
     * snapshot, and it is null until the first query finishes.
     */
    private var riders: List<String>? = null
    /**
     * Kept from onCreateOptionsMenu so later callbacks can toggle items. It is null until the menu
     * exists, which is why every use is a safe call.
     */
    private var menu: Menu? = null
    private var stableId: String? = null

    /**
     * Only set when the intent carried a non-negative distance. It is reported in the join
     * analytics event and is otherwise null.
     */
    private var distance: Double? = null
    private var loadingDialog: LoadingDialog? = null
    private var reactModule: ReactCommunicator.ReactCommunicatorModule? = null
    /**
     * True from the start of a delete request until it fails. It stops the listener from showing
     * the access-denied dialog when the document this screen deleted comes back as missing.
     */
    private var deleting = false

    private lateinit var binding: StableProfileBinding
    private var currentUserId = ""
    private var intentStableId = ""
    /**
     * Filled from each snapshot and empty before the first one. Invite texts and the chat title
     * read it, so an invite shared before the first snapshot has a blank stable name.
     */
    private var stableName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = StableProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        currentUserId = AppUtils.getCurrentUserId() ?: ""
        // A missing "stableID" extra throws here, before any view is wired.
        intentStableId = intent.getStringExtra("stableID")!!
        stableId = intentStableId

        // Extract distance if available
        val distanceValue = intent.getDoubleExtra("distance", -1.0)
        // The default of -1.0 marks an absent extra, so any negative value means no distance. For
        // example, 2.5 is kept, while -1.0 leaves distance null.
        if (distanceValue >= 0) {
            distance = distanceValue
        }

        loadingDialog = LoadingDialog(this)

        // Setup RecyclerView
        setupRiderList()

        // Setup Click Listeners
        binding.stableHorses.setOnClickListener {
            openSelectHorses()
        }

        binding.stableAddRider.setOnClickListener {
            // Show the share sheet with the invite link
            shareStableInvite()
        }

        // The join button and shop card are set from the cached membership at this moment. Only
        // updateTeamChatBadge is rerun by the user-data callback registered below.
        setupJoinButton()

        updateTeamChatBadge(intentStableId)

        setupShopButton()

        // The entry is stored under this class's simple name, so a second instance of this screen
        // replaces it. onDestroy removes it by the same key.
        DataCache.getInstance().userDataListeners[simpleClassName()] = {
            updateTeamChatBadge(intentStableId)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_stable_profile, menu)
        this.menu = menu
        // Applies permissions as soon as the menu exists. If the stable or rider ids are not
        // loaded yet, items keep their menu-resource visibility until the rider query finishes.
        updateMenuVisibility()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        DataCache.getInstance().userDataListeners.remove(simpleClassName())
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_delete_stable -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.stable_delete_title)
                builder.setMessage(R.string.stable_delete_message)
                // Deletion runs only after confirmation. The negative button just dismisses the
                // dialog.
                builder.setPositiveButton(R.string.general_delete) { dialogInterface: DialogInterface, _: Int -> onDeleteConfirmed() }
                builder.setNegativeButton(R.string.general_cancel) { di: DialogInterface, _: Int -> dismissDialog(di) }
                builder.show()
                true
            }

            R.id.menu_edit -> {
                val editStableIntent = Intent(this, EditGroupActivity::class.java)
                startActivity(editStableIntent)
                true
            }

            R.id.menu_leave_stable -> {
                // The leave action passes true and the join button passes false. A null callback
                // string counts as success; any other value leaves the UI unchanged.
                TrainingSync2().setStableMembership(stableId, true, this) { s: String? ->
                    if (s == null) {
                        // Re-evaluates the button from the cached user data, so it shows the join
                        // state only once that cache no longer lists this stable.
                        setupJoinButton()
                        val params: WritableMap = Arguments.createMap()
                        params.putString("stableId", stableId)
                        // reactModule is null before the first onResume, and the React context may
                        // be null when React Native has not started.
                        reactModule?.sendEvent(
                            App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext,
                            "onLeftStable",
                            params
                        )
                        menu?.findItem(R.id.menu_edit)?.isVisible = false
                        menu?.findItem(R.id.menu_leave_stable)?.isVisible = false
                    }
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        // onResume registers a fresh listener, which delivers the current document again on
        // return.
        listenerRegistration?.remove()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume around a new ReactApplicationContext for this activity. Events
        // are still sent to the React instance manager's current context.
        reactModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(this))
        val id = intent.getStringExtra("stableID")
        if (id != null) {
            // Firestore delivers snapshot callbacks on the main thread by default, so
            // handleStableSnapshot updates views directly.
            listenerRegistration = Stable.documentRef(id)
                .addSnapshotListener { snapshot, error -> handleStableSnapshot(id, snapshot, error) }
        } else {
            CrashReporter.recordNonFatal(Throwable("Intent did not contain stable id"))
        }

        // Re-applied on every resume. onSupportNavigateUp finishes the screen instead of
        // navigating to a parent.
        setSupportActionBar(binding.toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun shareStableInvite() {
        val stableId = intent.getStringExtra("stableID") ?: return

        // Get user's first name for the invitation
        val userData = DataCache.getInstance().userData
        val userName = userData?.firstName ?: ""

        // The dialog stays up until the short-link task completes, fails or is cancelled.
        loadingDialog?.showLoading()

        // Build the dynamic link for the stable invitation
        val longDynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse("https://riding-app.example?stable-invite=$stableId"))
            .setDomainUriPrefix(getString(R.string.dynamic_link_domain))
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder(packageName)
                    .setMinimumVersion(120)
                    .build()
            ).setIosParameters(
                DynamicLink.IosParameters.Builder("IOS_BUNDLE_ID")
                    .setAppStoreId("APP_STORE_ID")
                    .setMinimumVersion("96")
                    .build()
            )
            .setSocialMetaTagParameters(
                DynamicLink.SocialMetaTagParameters.Builder()
                    .setTitle(getString(R.string.stable_profile_stable_invitation_title, userName, stableName))
                    .setDescription(getString(R.string.stable_profile_stable_invitation_description, stableName))
                    .setImageUrl(Uri.parse("https://riding-app-web.example/images/square_logo.png"))
                    .build()
            )
            .buildDynamicLink()
        val longDynamicLinkUri = longDynamicLink.uri
        // Shortening is a network task. The complete listener is bound to this activity and is
        // dropped if the activity stops first; the failure and cancel listeners are not bound.
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(longDynamicLinkUri)
            .buildShortDynamicLink()
            .addOnCompleteListener(this) { task: Task<ShortDynamicLink> ->
                shareInviteLink(userName, task)
            }
            .addOnFailureListener { e: Exception -> hideLoadingOnFailure(e) }
            .addOnCanceledListener { hideLoadingOnCancel() }
    }

    private fun shareInviteLink(username: String, task: Task<ShortDynamicLink>) {
        loadingDialog?.hideLoading()
        // When the task failed, nothing is shared and only the loading dialog is hidden.
        if (task.isSuccessful) {
            // The analytics event is sent only once a snapshot has loaded the stable.
            // members_count is the adapter's current item count, or null when no adapter is set.
            stable?.let {
                val map = mapOf(
                    "stable_id" to it.id,
                    "user_id" to AppUtils.getCurrentUserId(),
                    "members_count" to binding.riderList.adapter?.itemCount
                )

                SegmentAnalyticsEvent.StableInviteSent.trackEvent(map)
            }

            val dynamicLinkUri = task.result!!.shortLink
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.setType("text/plain")
            sendIntent.putExtra(Intent.EXTRA_TEXT, dynamicLinkUri.toString())
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.stable_profile_stable_invitation_title, username, stableName))

            // Show the share sheet
            val shareIntent = Intent.createChooser(sendIntent, "Share")
            startActivity(shareIntent)
        }
    }

    private fun hideLoadingOnFailure(e: Exception) {
        loadingDialog?.hideLoading()
    }

    private fun hideLoadingOnCancel() {
        loadingDialog?.hideLoading()
    }

    private fun isUserInStable(): Boolean {
        val userData = DataCache.getInstance().userData
        // Membership means this stable id is among the keys of the cached user's stables map. Null
        // user data or a null map both give false.
        return userData?.stables?.keys?.contains(stableId) == true
    }

    private suspend fun queryRiderIds(stableId: String?): List<String> {
        // Turns the one-shot query into a suspend call. It uses the same condition as the rider
        // list but collects only the document ids.
        return suspendCoroutine { continuation ->
            PublicUserData.dbRef()
                .whereEqualTo("stables.$stableId", true)
                .get()
                .addOnSuccessListener { querySnapshots ->
                    val riderIds = querySnapshots.documents.map { it.id }
                    continuation.resume(riderIds)
                }
        }
    }

    /**
     * Runs from onCreate and whenever DataCache calls the registered user-data callback, so the
     * card follows the cached chats and membership.
     */
    private fun updateTeamChatBadge(stableId: String) {
        val teamChatCard = findViewById<View>(R.id.team_chat_card)

        // Takes the first valid chat whose stableId matches. With no match, the unread count is 0.
        val chat = AppUtils.getValidChats()?.values?.firstOrNull { chat -> chat.stableId == stableId }
        val unreadCount = chat?.unseenCount ?: 0

        // If user is NOT in this stable
        if (!isUserInStable()) {
            // Non-members never see the card, whatever the unread count.
            teamChatCard.visibility = View.GONE
            return
        }

        // If user IS in this stable, setup the team chat card
        teamChatCard.visibility = View.VISIBLE
        // The click reads stableName when tapped, so the chat title reflects the latest snapshot.
        teamChatCard.setOnClickListener {
            val chatIntent = Intent(applicationContext, ChatActivity::class.java)
            chatIntent.putExtra("stableID", stableId)
            chatIntent.putExtra("activityTitle", stableName)
            startActivity(chatIntent)
        }

        // Show unread count badge if available
        if (unreadCount > 0) {
            binding.badgeNumber.text = unreadCount.toString()
            binding.badgeNumber.visibility = View.VISIBLE
        } else {
            binding.badgeNumber.visibility = View.GONE
        }
    }

    private fun setupJoinButton() {
        // Shown first so that setJoinButtonState can hide it for members.
        binding.stableJoinButton.visibility = View.VISIBLE
        val currentlyInStable = isUserInStable()
        setJoinButtonState(currentlyInStable)

        // The click uses the membership captured when this method ran. Each call to
        // setupJoinButton installs a new listener with a fresh value.
        binding.stableJoinButton.setOnClickListener {
            if (!currentlyInStable) {
                TrainingSync2().setStableMembership(stableId, false, this) { s: String? ->
                    if (s == null) {
                        val params: WritableMap = Arguments.createMap()
                        params.putString("stableId", stableId)
                        reactModule?.sendEvent(
                            App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext,
                            "onJoinStable",
                            params
                        )
                        setJoinButtonState(true)
                        menu?.findItem(R.id.menu_edit)?.isVisible = true
                        menu?.findItem(R.id.menu_leave_stable)?.isVisible = true

                        // Recreate options to update menu
                        invalidateOptionsMenu()

                        // distance_away is null unless the intent carried a non-negative distance.
                        val map = mapOf(
                            "stable_id" to stableId,
                            "distance_away" to distance,
                            "name" to stableName
                        )

                        SegmentAnalyticsEvent.StableJoined.trackEvent(map)
                    }
                }
            }
        }
    }

    /**
     * Members get no button at all. Non-members get the primary background, white text and no
     * checkmark.
     */
    private fun setJoinButtonState(currentlyInStable: Boolean) {
        if (currentlyInStable) {
            // In stable case
            binding.stableJoinButton.visibility = View.GONE
        } else {
            // Not in stable case
            binding.stableJoinButton.background =
                getDrawable(R.drawable.profile_round_background_90dp_primary)
            binding.stableJoinButtonText.setTextColor(getColor(R.color.white))
            binding.stableJoinButtonText.text = getString(R.string.stable_profile_join)
            binding.stableJoinButtonCheckmark.visibility = View.GONE
        }
    }

    private fun onDeleteConfirmed() {
        val id = stableId
        if (id != null) {
            // Set before the request so that the missing-document snapshot caused by this delete
            // does not open the access-denied dialog.
            deleting = true
            Stable.documentRef(id).delete()
                .addOnSuccessListener {
                    // Dispatch the onDeleteStable event
                    val params: WritableMap = Arguments.createMap()
                    params.putString("stableId", id)
                    reactModule?.sendEvent(
                        App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext,
                        "onDeleteStable",
                        params
                    )
                    println("Delete stable $id")
                    finish()
                }
                .addOnFailureListener { err ->
                    deleting = false
                    logDeleteFailure(err)
                }
        }
    }

    private fun logDeleteFailure(err: Exception) {
        CrashReporter.recordNonFatal(Throwable("Failed to delete stable", err))
    }

    private fun dismissDialog(di: DialogInterface) {
        di.dismiss()
    }

    /**
     * Runs for every snapshot while the screen is resumed, including the first one after each
     * onResume.
     */
    private fun handleStableSnapshot(stableId: String, snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        // The error is only logged. Firestore passes a null snapshot with an error, so processing
        // then falls through to the not-found branch.
        if (error != null) {
            CrashReporter.log("Stable is null Stable Profile")
        }

        // toObject returns null for a document that does not exist, so a deleted or unreadable
        // stable takes the else branch.
        val stable = snapshot?.toObject(Stable::class.java)

        if (stable != null) {
            this.stable = stable
            val note = stable.note
            if (!note.isNullOrBlank()) {
                binding.stableNote.visibility = View.VISIBLE
                binding.stableNote.text = note
            } else {
                binding.stableNote.visibility = View.GONE
            }

            stableName = stable.name ?: ""
            binding.collapsingToolbar.title = stable.name

            // Save the new stable data to cache
            DataCache.getInstance().saveStable(stable)

            // The rider query resumes on an IO thread, so the menu update is posted back to the UI
            // thread because it touches views.
            CoroutineScope(Dispatchers.IO).launch {
                riders = queryRiderIds(stableId)
                runOnUiThread { updateMenuVisibility() }
            }
        } else {
            // Stable you are viewing was deleted or is not accessible
            // Notify React Native with the onDeleteStable event
            val params: WritableMap = Arguments.createMap()
            // The same event is sent after a local delete and whenever the document cannot be
            // read.
            params.putString("stableId", stableId)
            reactModule?.sendEvent(
                App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext,
                "onDeleteStable",
                params
            )

            val dialog = AlertDialog.Builder(this)
            dialog.setMessage(R.string.stable_access_denied)
            dialog.setPositiveButton(
                R.string.general_ok
            ) { d: DialogInterface, _: Int ->
                d.dismiss()
                finish()
            }
            // Skipped when the activity is already closing or when this screen started the delete
            // itself.
            if (!isDestroyed && !isFinishing && !deleting) {
                dialog.show()
            }
        }

        // Show the stable on the map
        binding.stableMap.isClickable = false
        // Runs on every snapshot, so the MapView's onCreate is called again each time the document
        // changes.
        binding.stableMap.onCreate(null)

        if (stable != null) {
            binding.stableMap.getMapAsync { map: GoogleMap -> showStableOnMap(map, stable) }
        } else {
            CrashReporter.log("Stable is null Stable Profile")
        }
    }

    /**
     * Places a scaled marker at the stable's coordinates and centres the camera there at zoom 14.
     * If either coordinate is null, the map keeps its current visibility and a non-fatal is
     * recorded instead.
     */
    private fun showStableOnMap(map: GoogleMap, stable: Stable) {
        val height = AppUtils.dpToPx(10)
        val width = AppUtils.dpToPx(9)

        val stableLatLng = if (stable.lat != null && stable.lon != null) LatLng(
            stable.lat!!, stable.lon!!
        ) else null
        if (stableLatLng != null) {
            // The cast expects a bitmap drawable. If it yields null, no marker is added but the
            // camera still moves and the map is shown.
            val drawable =
                ContextCompat.getDrawable(
                    this,
                    R.drawable.map_marker_stable_profile
                ) as BitmapDrawable?
            if (drawable != null) {
                val bitmap =
                    Bitmap.createScaledBitmap(drawable.bitmap, width, height, false)
                val markerOptions =
                    MarkerOptions().position(stableLatLng).title("" + stable.name)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                map.addMarker(markerOptions)
            }
            map.uiSettings.isMapToolbarEnabled = false
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(stableLatLng, 14f))
            binding.stableMap.visibility = View.VISIBLE
            binding.gradientTop.visibility = View.VISIBLE
            binding.gradientBottom.visibility = View.VISIBLE
        } else {
            CrashReporter.recordNonFatal(Throwable("Stable position is null: " + stable.id))
        }
    }

    /**
     * Example: with owner u1, riders [u2, u3] and current user u2, edit and leave are shown and
     * delete is hidden. With riders [u1, u2], edit is hidden for u2. While riders is null, both
     * rider checks are false.
     */
    private fun updateMenuVisibility() {
        stable?.let {
            val userData = DataCache.getInstance().userData

            // Admin if user is stable owner
            val isUserAdmin = it.ownerId == userData?.id

            // User is one of the stable's riders
            val isUserAdminOrCoach = riders?.contains(userData?.id) == true

            // Owner is not among the stable's riders
            val canUserLeaveStable = riders?.contains(it.ownerId) == false

            menu?.let { m ->
                m.findItem(R.id.menu_edit)?.isVisible = isUserAdmin || (isUserAdminOrCoach && canUserLeaveStable)
                m.findItem(R.id.menu_leave_stable)?.isVisible = isUserAdminOrCoach
                m.findItem(R.id.menu_delete_stable)?.isVisible = isUserAdmin
            }

            // The invite button follows rider-list membership only, so an owner who is not listed
            // as a rider does not get it.
            binding.stableAddRider.visibility = if (isUserAdminOrCoach) View.VISIBLE else View.GONE
        }
    }

    private fun setupRiderList() {
        binding.riderList.layoutManager = LinearLayoutManager(this)
        stableId = intent.getStringExtra("stableID")
        if (stableId == null) {
            CrashReporter.recordNonFatal(Throwable("Stable Id is null "))
            return
        }

        CrashReporter.log("User Id is " + AppUtils.getCurrentUserId())
        val id = stableId
        if (id != null) {
            CrashReporter.log("Stable Id is $id")
            // Matches the same map entry, stables.<id> == true, that queryRiderIds uses, so the
            // list and the menu's rider set follow one condition.
            val options: FirestoreRecyclerOptions<PublicUserData> =
                FirestoreRecyclerOptions.Builder<PublicUserData>()
                    .setQuery(
                        PublicUserData.dbRef()
                            .whereEqualTo("stables.$id", true),
                        PublicUserData::class.java
                    )
                    .setLifecycleOwner(this)
                    .build()

            riderAdapter = object : FirestoreRecyclerAdapter<PublicUserData, RiderHolder>(options) {
                // Read once from the cached stables when the adapter is built. It is null if the
                // cache lacks this stable, and a later owner change does not move the crown.
                private val ownerId: String? = DataCache.getInstance().loadStables()?.get(id)?.ownerId

                override fun onBindViewHolder(
                    holder: RiderHolder,
                    position: Int, model: PublicUserData
                ) {
                    // The Firestore document id serves as the rider id, and model.id is only
                    // logged.
                    val snapshot = snapshots.getSnapshot(position)
                    val key: String = snapshot.id

                    CrashReporter.log("OnBind key is zero " + key)
                    CrashReporter.log("OnBind Loading rider " + model.id)
                    holder.riderID = key
                    holder.nameOfRider.text = model.firstName

                    // Show crown for admin rider
                    holder.adminCrown.visibility =
                        if (key == ownerId) View.VISIBLE else View.GONE

                    holder.setImage()
                    CrashReporter.log("OnBind holder finished")
                }

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RiderHolder {
                    CrashReporter.log("onCreate View Holder ")
                    val view =
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.listitem_profile_admin, parent, false)
                    return RiderHolder(view)
                }
            }

            binding.riderList.adapter = riderAdapter
            CrashReporter.log("Adapter is set")
        }
    }

    private fun setupShopButton() {
        // The card appears only when AppUtils reports a locale match, the remote config value is
        // exactly the string "true", and the user is a cached member. Otherwise it keeps its
        // layout visibility.
        val isOtherDemographic = AppUtils.localeMatches(emptyArray(), arrayOf("NL"))
        val isShopEnabled =
            FirebaseRemoteConfig.getInstance().getString("stable_shop_enabled") == "true"

        if (isOtherDemographic && isShopEnabled && isUserInStable()) {
            binding.stableShopCard.visibility = View.VISIBLE
            binding.stableShopCard.setOnClickListener { v: View? ->
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://shop.riding-app.example")
                    )
                )
            }
        }
    }

    private fun openSelectHorses() {
        // Uses the id read in onCreate rather than the stableId field, which setupRiderList
        // reassigns.
        val selectHorsesIntent = Intent(this, SelectHorsesActivity::class.java)
        selectHorsesIntent.putExtra("stableID", intentStableId)
        startActivity(selectHorsesIntent)
    }

    companion object
}
