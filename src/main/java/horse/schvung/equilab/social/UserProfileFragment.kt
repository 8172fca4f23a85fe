/*
 * Shows a user's profile screen: a header with picture and name, lists of the user's horses and
 * stables, and a one-row trophy list. The profile shown is the one named by the host activity's
 * "userID" intent extra, or else the signed-in user, and the edit controls appear only when the
 * two match. onResume attaches Firestore snapshot listeners on the user's public document. Each
 * listener collects document ids from a map field, fetches every referenced document, sorts the
 * results and installs a fresh RecyclerView adapter once all fetches have arrived. onPause removes
 * the listeners and onDestroyView drops the view binding, so asynchronous callbacks check
 * viewBinding before touching views.
 */
package horse.schvung.equilab.social

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.TrainingSync2
import app.notify.UnseenCountProvider
import app.ui.binding.UserProfileBinding

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.facebook.react.ReactRootView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage

import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.PublicUserData
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.ImageRetriever
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.reactActivities.NotificationActivity
import horse.schvung.equilab.settings.EditHorseActivity
import horse.schvung.equilab.settings.EditUserActivity
import horse.schvung.equilab.settings.SettingsActivity
import horse.schvung.equilab.tabs.TabActivity

class UserProfileFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; callbacks that can outlive the view
     * test this field rather than reading binding.
     */
    private var viewBinding: UserProfileBinding? = null
    /**
     * Throws when read while no view exists, so read it only on paths that have already checked
     * viewBinding or that run inside the view's lifetime.
     */
    private val binding get() = viewBinding!!

    /**
     * Registrations returned by addSnapshotListener; they are set in onResume and removed in
     * onPause, so the listeners run only while the fragment is resumed.
     */
    private var horsesListener: ListenerRegistration? = null
    private var stablesListener: ListenerRegistration? = null
    private var userListener: ListenerRegistration? = null

    /**
     * Passed as the "stableID" extra by openStableScreen when hasStables is true.
     */
    var stableId: String? = null
    var hasStables: Boolean = false

    /**
     * Keys of the "stables" map in the user's public document, refilled on each snapshot and read
     * by showStables and its fetch callbacks.
     */
    private var stableIds: MutableList<String> = mutableListOf()

    //region Stable
    private fun listenUserStables() {

        // Subscribes to the public user document and rebuilds stableIds from the keys of its
        // "stables" map, then calls showStables; when no user id can be resolved, no listener is
        // attached.
        val userId = getUserId() ?: return

        // can only add stable on own section
        if (isOwnProfile()) {
            // Shown up front for the own profile; showStables may show it again when the list is
            // empty.
            binding.profileAddStable.visibility = View.VISIBLE
        }


        // Each snapshot replaces the previous set of keys, so the list follows additions and
        // removals in the document.
        stablesListener = PublicUserData.documentRef(userId)
            .addSnapshotListener { snapshot, error ->

                if (error != null) {
                    // On error the listener only sets the flag and records a non-fatal report; the
                    // current list stays on screen.
                    hasStables = false
                    CrashReporter.recordNonFatal(Throwable("Stable listener exception", error))
                    return@addSnapshotListener
                }

                val stablesMap = snapshot?.data?.get("stables")
                // Cleared before parsing, so keys removed from the document drop out of the list.
                stableIds.clear()

                (stablesMap as? Map<*, *>)?.let {
                    it.forEach { entry ->
                        (entry.key as? String)?.let { key -> stableIds.add(key) }
                    }
                } ?: run {
                    // When the field is absent or is not a map, stableIds stays empty and
                    // showStables is not called, so the adapter from an earlier snapshot stays in
                    // place.
                    return@addSnapshotListener
                }

                showStables()

            }
    }


    private fun showStables() {

        val context = this.activity ?: return

        val stableDocs: MutableList<DocumentSnapshot> = mutableListOf()
        // Captured before the fetches start; each success callback compares the number of arrived
        // snapshots against it, so only the last arrival builds the list. Example: with 3 ids, the
        // first two callbacks return early and the third sorts and shows all three.
        val stableNumber = stableIds.size

        if (stableIds.isNotEmpty()) {

            stableIds.forEach {
                Stable.documentRef(it).get().addOnSuccessListener { snapshot ->

                    if (stableIds.isEmpty()) {
                        return@addOnSuccessListener
                    }

                    // Check if all snapshots have been successfully added
                    stableDocs.add(snapshot)
                    if (stableDocs.size < stableNumber) {
                        return@addOnSuccessListener
                    }

                    val stables = ArrayList<Stable>()
                    stableDocs.forEach { stableSnapshot ->
                        val stable = stableSnapshot.toObject(Stable::class.java)


                        // Stables without an id or a name are left out of the list.
                        if (stable?.id != null && stable.name != null) {
                            stables.add(stable)
                        }
                    }

                    stables.sortWith(StableNameComparator)

                    // Fetches finish asynchronously, possibly after the fragment detached or its
                    // view was destroyed, so both are checked before binding is read.
                    val availableContext = this@UserProfileFragment.context ?: return@addOnSuccessListener
                    if (viewBinding == null) return@addOnSuccessListener

                    // A new adapter is built for each complete result instead of updating the
                    // existing one.
                    val adapter = StableAdapter(stables, availableContext)
                    binding.stableList.adapter = adapter
                    binding.stableList.isNestedScrollingEnabled = false

                    adapter.notifyDataSetChanged()

                }

            }

        } else {

            // With no stable ids, an empty adapter replaces any earlier list; visitors see the
            // no-stable message and the owner sees the add button.
            val adapter = StableAdapter(emptyList(), context)

            if (!isOwnProfile()) {
                binding.profileNoStable.visibility = View.VISIBLE

            } else {
                binding.profileAddStable.visibility = View.VISIBLE

            }

            binding.stableList.adapter = adapter
            binding.stableList.isNestedScrollingEnabled = false

            adapter.notifyDataSetChanged()
        }

    }

    /**
     * Orders stables by name, ignoring case. A missing name compares as an empty string, so it
     * sorts first, and is reported as a non-fatal. Example: "beta" and "Alpha" sort as "Alpha",
     * "beta".
     */
    private object StableNameComparator : Comparator<Stable?> {

        override fun compare(stable1: Stable?, stable2: Stable?): Int {

            val name1 = stable1?.name ?: ""
            val name2 = stable2?.name ?: ""

            if (name1 == "" || name2 == "") {
                CrashReporter.recordNonFatal(Throwable("Stable without name"))
            }

            return name1.compareTo(name2, true)
        }

    }

    /**
     * Adapter over a fixed, already sorted list of stables; each row shows the name and an
     * unseen-chat badge, and on the own profile it also shows an overflow menu for leaving the
     * stable.
     */
    private inner class StableAdapter(
        private val stables: List<Stable>,
        private val context: Context
    ) : RecyclerView.Adapter<StableAdapter.StableViewHolder>()
    {
        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder.
        inner class StableViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

            /**
             * Calls TrainingSync2.setStableMembership for this stable and, when the callback
             * reports no error, shows the add-stable button again.
             */
            fun leaveStable(stableId: String) {
                TrainingSync2().setStableMembership(stableId, true, activity?.parent) { error ->
                    if (error == null) {
                        binding.profileAddStable.visibility = View.VISIBLE
                    }
                }
            }

            fun bindStableClick(stableId: String) {
                mView.setOnClickListener { view ->
                    openStableProfileClick(this@UserProfileFragment, stableId, view)
                }
            }

            fun bindOverflowClick(stableId: String) {
                overflowButton.setOnClickListener { view ->
                    showLeaveMenu(this@UserProfileFragment, this, stableId, view)
                }
            }

            /**
             * Opens StableProfileActivity with the id under "stableID", the same extra key that
             * openStableScreen uses.
             */
            private fun openStableProfileClick(fragment: UserProfileFragment, stableId: String, view: View) {
                val intent = Intent(fragment.activity, StableProfileActivity::class.java)
                intent.putExtra("stableID", stableId)
                fragment.startActivity(intent)
            }

            /**
             * Anchors a popup from menu_stable_leave to the row's overflow button; selecting an
             * item goes through onLeaveMenuItemSelected.
             */
            private fun showLeaveMenu(fragment: UserProfileFragment, holder: StableViewHolder, stableId: String, view: View) {
                val menu = PopupMenu(fragment.activity, holder.overflowButton).apply {
                    inflate(R.menu.menu_stable_leave)
                    setOnMenuItemClickListener { item ->
                        onLeaveMenuItemSelected(holder, stableId, item)
                    }
                }
                menu.show()
            }

            private fun onLeaveMenuItemSelected(holder: StableViewHolder, stableId: String, item: MenuItem): Boolean {
                // Only menu_stable_more_leave is handled; any other item returns false, so the
                // popup reports it as unhandled.
                return when (item.itemId) {
                    R.id.menu_stable_more_leave -> {
                        holder.leaveStable(stableId)
                        true
                    }
                    else -> false
                }
            }

            val nameView: TextView = mView.findViewById(R.id.list_name)
            val overflowButton: ImageButton = itemView.findViewById(R.id.stable_list_overflow_menu)
            val badgeView: TextView = itemView.findViewById(R.id.badge_number)


        }


        /**
         * Fills a row with the stable's name, the unseen badge, the row tag and the click
         * handlers.
         */
        fun bind(holder: StableViewHolder, position: Int) {

            val stable = stables[position]

            holder.nameView.text = stables[position].name

            // Takes the first chat from AppUtils.getValidChats whose stableId equals this stable's
            // id; a null map or no match gives a count of 0.
            val validChatMap = AppUtils.getValidChats()
            val stableChat   = validChatMap?.filterValues { stable.id == it.stableId }?.values?.firstOrNull()
            val unseenCount  = stableChat?.unseenCount ?: 0

            // The badge is shown only when there are unseen messages.
            if (unseenCount > 0) {
                holder.badgeView.text = unseenCount.toString()
                holder.badgeView.visibility = View.VISIBLE
            } else {
                holder.badgeView.visibility = View.GONE
            }

            // showStables keeps only stables with an id, so the empty-string fallback only
            // satisfies the non-null String parameter.
            val id = stables[position].id ?: ""
            holder.mView.tag = stable.id

            // can only edit stable (can only enter on own profile)
            holder.overflowButton.visibility =
                if (getUserId() != AppUtils.getCurrentUserId()) View.GONE else View.VISIBLE
            // Handlers are bound again on every bind, because a recycled holder still carries the
            // handlers of the row it showed before.
            holder.bindOverflowClick(id)
            holder.bindStableClick(id)

        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StableViewHolder {
            // create a new view
            val layoutInflater = LayoutInflater.from(parent.context)
            // Inflated without attaching to the parent; RecyclerView adds the row itself.
            val horseProfileView = layoutInflater.inflate(R.layout.listitem_stable, parent, false)

            return StableViewHolder(horseProfileView)

        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: StableViewHolder, position: Int) {
            bind(holder, position)

        }

        override fun getItemCount() = stables.size


    }
    //endregion

    //region Horses
    private fun listenUserHorses() {

        // Works like listenUserStables but on the "horses" map; the collected keys go to
        // showHorses as a new list instead of being kept in a field.
        val userId = getUserId() ?: return

        // can only add horse on own section
        if (isOwnProfile()) {
            binding.addHorse.visibility = View.VISIBLE
        }

        horsesListener = PublicUserData.documentRef(userId)
            .addSnapshotListener { snapshot, error ->

                if (error != null) {
                    // On error only a non-fatal report is recorded, and the current list stays.
                    CrashReporter.recordNonFatal(Throwable("Horse listener failed", error))

                } else {

                    // Load all the horse profiles into one list to sort
                    val horsesMap = snapshot?.data?.get("horses")
                    val ids = mutableListOf<String>()
                    (horsesMap as? Map<*, *>)?.let {
                        it.forEach { entry ->

                            (entry.key as? String)?.let { key -> ids.add(key)
                            }

                        }

                        // Reached only when the field is a map: an empty map produces an empty
                        // list, while a missing field leaves the previous list on screen.
                        showHorses(ids)
                    }

                }

            }

    }


    private fun showHorses(horseIds: List<String>) {

        val context = activity ?: return

        val horseDocs: MutableList<DocumentSnapshot> = mutableListOf()
        // Uses the same counting as showStables: every id is fetched, and the callback whose
        // arrival brings the count to horseNumber builds, sorts and shows the list.
        val horseNumber = horseIds.size

        if (horseIds.isNotEmpty()) {

            // Load all the horse profiles into one list to sort
            horseIds.forEach {
                Horse.documentRef(it).get().addOnSuccessListener { snapshot ->


                    // Check if all snapshots have been successfully added
                    horseDocs.add(snapshot)
                    if (horseDocs.size < horseNumber) {
                        return@addOnSuccessListener
                    }

                    val horses = ArrayList<Horse>()
                    horseDocs.forEach { horseSnapshot ->
                        val horse = horseSnapshot.toObject(Horse::class.java)

                        // A horse with a non-null id is kept even when that id is empty; the
                        // report below flags null and empty ids alike.
                        if (horse?.id != null) {
                            horses.add(horse)

                        }

                        if (horse?.id.isNullOrEmpty()) {
                            CrashReporter.recordNonFatal(
                                Throwable("Horse ID is null or empty"),
                                mapOf("Horse" to horse, "SnapID" to horseSnapshot.id)
                            )
                        }

                    }


                    horses.sortWith(HorseComparator)

                    // The fetches may finish after the fragment detached or its view was
                    // destroyed, so both are checked before binding is used.
                    val availableContext = this@UserProfileFragment.context ?: return@addOnSuccessListener
                    if (viewBinding == null) return@addOnSuccessListener

                    val adapter = HorseAdapter(horses, availableContext)
                    binding.horseList.adapter = adapter
                    binding.horseList.isNestedScrollingEnabled = false

                    adapter.notifyDataSetChanged()

                }

            }

        } else {
            // With no horse ids, an empty adapter replaces any earlier list.
            val adapter = HorseAdapter(emptyList(), context)

            binding.horseList.adapter = adapter
            binding.horseList.isNestedScrollingEnabled = false

            adapter.notifyDataSetChanged()
        }

    }

    /**
     * Puts horses owned by the signed-in user first, then orders by nameOrNickname ignoring case.
     * Example: an owned "Zorro" sorts before another user's "Apollo", and two owned horses "bella"
     * and "Ash" sort as "Ash", "bella".
     */
    private object HorseComparator : Comparator<Horse?> {

        override fun compare(horse1: Horse?, horse2: Horse?): Int {

            // Read on every comparison; ownership is checked against the signed-in user, not
            // against the profile being viewed.
            val userId = AppUtils.getCurrentUserId()
            val isOwner1 = horse1?.ownerId == userId
            val isOwner2 = horse2?.ownerId == userId

            if (isOwner1 != isOwner2) {
                return when {
                    isOwner1 -> -1
                    else -> 1
                }

            } else {
                // Only need to compare names if both horses have the same ownership
                val name1 = horse1?.nameOrNickname ?: ""
                // A missing name compares as an empty string, so within the same ownership group
                // it sorts first and is reported as a non-fatal.
                val name2 = horse2?.nameOrNickname ?: ""

                if (name1 == "" || name2 == "") {
                    CrashReporter.recordNonFatal(Throwable("Horse without name"))
                }

                return name1.compareTo(name2, true)
            }
        }

    }

    /**
     * Adapter for the sorted horse list; each row shows the image, the name, an unseen-chat badge
     * and an admin icon for horses the signed-in user owns, and a click opens the horse profile.
     */
    private inner class HorseAdapter(
        private val horses: List<Horse>,
        private val context: Context
    ) : RecyclerView.Adapter<HorseAdapter.HorseViewHolder>()
    {
        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder.
        inner class HorseViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

            fun getIconView() = iconView
            fun getItemView() = rootView
            fun getNameView() = nameView
            fun getBadgeView() = badgeView
            fun getAdminIcon() = adminIcon


            // open intent with Horse data
            fun bindOwnerClick(ownerId: String) {
                // The owner id is captured when the row is bound, while the horse id is read from
                // the row tag when the click happens.
                rootView.setOnClickListener { view ->
                    openHorseProfile(ownerId, view)
                }
            }


            /**
             * Builds the intent with HorseProfileActivity.createIntent from the tagged horse id
             * and the owner id, then starts it from the row's context.
             */
            private fun openHorseProfile(ownerId: String, view: View) {

                CrashReporter.log("UserProfileFragment")

                val from = view.context
                // bind sets the tag to the horse id, and showHorses keeps only horses with a
                // non-null id, so the tag holds a String here.
                val horseID = view.tag as String
                val horseProfileIntent = HorseProfileActivity.createIntent(from, horseID, ownerId)
                view.context.startActivity(horseProfileIntent)

            }

            @JvmField val nameView: TextView = rootView.findViewById(R.id.list_name)
            @JvmField val iconView: ImageView = rootView.findViewById(R.id.list_profile_icon)
            /**
             * The row layout has an overflow button, but the init block hides it for every horse
             * row.
             */
            private val overflowButton: ImageButton = itemView.findViewById(R.id.list_overflow_menu)
            @JvmField val adminIcon: ImageView = rootView.findViewById(R.id.list_admin_icon)
            @JvmField val badgeView : TextView = rootView.findViewById(R.id.badge_number)

            init {
                overflowButton.visibility = View.GONE
            }

        }


        fun bind(holder: HorseViewHolder, position: Int) {

            val horse = horses[position]
            val validChatMap = AppUtils.getValidChats()
            // Takes the first chat whose horseId equals this horse's id; a null map or no match
            // gives a count of 0.
            val chat = validChatMap?.filterValues { it.horseId == horse.id }?.values?.firstOrNull()
            val unseenCount = chat?.unseenCount ?: 0

            // The image is loaded by ImageRetriever into the row's icon view using the adapter's
            // context.
            ImageRetriever().loadHorseImage(horse, holder.getIconView(), context)

            holder.getNameView().text = horses[position].nameOrNickname
            holder.getItemView().tag = horse.id

            if (unseenCount > 0) {
                holder.getBadgeView().text = unseenCount.toString()
                holder.getBadgeView().visibility = View.VISIBLE
            } else {
                holder.getBadgeView().visibility = View.GONE
            }

            val userId = AppUtils.getCurrentUserId()
            // The admin icon marks horses the signed-in user owns, whichever profile is shown.
            if (horse.ownerId == userId) {
                holder.getAdminIcon().visibility = View.VISIBLE
            } else {
                holder.getAdminIcon().visibility = View.GONE
            }

            // A null owner id is passed to the click handler as an empty string.
            holder.bindOwnerClick(horses[position].ownerId ?: "")


        }



        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorseViewHolder {
            // create a new view
            val layoutInflater = LayoutInflater.from(parent.context)
            val horseProfileView = layoutInflater.inflate(R.layout.listitem_profile_admin, parent, false)

            return HorseViewHolder(horseProfileView)

        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: HorseViewHolder, position: Int) {
            bind(holder, position)

        }

        override fun getItemCount() = horses.size


    }
    //endregion

    private fun setupTrophies() {

        val context = this.activity ?: return

        // The trophy list always has a single row, and it is rebuilt on each resume.
        val adapter = TrophyAdapter(context)
        binding.trophyList.adapter = adapter
        binding.trophyList.isNestedScrollingEnabled = false

        adapter.notifyDataSetChanged()

    }


    private inner class TrophyAdapter(
        private val context: Context
    ) : RecyclerView.Adapter<TrophyAdapter.TrophyViewHolder>()
    {
        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder.
        inner class TrophyViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

            fun getIcon() = iconView

            val iconView: ImageView = rootView.findViewById(R.id.list_trophy_icon)

        }


        fun bind(holder: TrophyViewHolder, position: Int) {

            // Every row shows the same fixed badge drawable, whatever the position.
            holder.getIcon().setImageDrawable(context.getDrawable(R.drawable.summer_challenge_badge))
        }



        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrophyViewHolder {
            // create a new view
            val layoutInflater = LayoutInflater.from(parent.context)
            val horseProfileView = layoutInflater.inflate(R.layout.listitem_trophy, parent, false)

            return TrophyViewHolder(horseProfileView)

        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: TrophyViewHolder, position: Int) {
            bind(holder, position)

        }

        override fun getItemCount() = 1


    }


    private fun openEditHorse() {
        // requireActivity throws when the fragment is not attached; the local value shadows the
        // fragment's activity property.
        @Suppress("NAME_SHADOWING")
        val activity = requireActivity()

        val intent = EditHorseActivity.createIntent(activity)
        startActivity(intent)
    }

    // without a stable, open the stable search
    private fun openStableScreen() {
        // When hasStables is true, opens the profile of the stable in stableId; otherwise opens
        // the stable search screen.
        if (hasStables) {

            val intent = Intent(activity, StableProfileActivity::class.java)
            intent.putExtra("stableID", stableId)
            startActivity(intent)

        } else {
            val intent = Intent(activity, StableFindActivity::class.java)
            startActivity(intent)

        }
    }

    /**
     * Public wrappers so code outside the fragment can read the resolved profile id and whether it
     * is the signed-in user.
     */
    fun userId() = getUserId()
    fun isViewingSelf() = isOwnProfile()

    /**
     * Uses the host activity's "userID" extra when it is present, otherwise the signed-in user's
     * id; when no activity is attached it also falls back to the signed-in id.
     */
    private fun getUserId(): String? {
        // if the activity intent has userID, show that user
        return if (activity?.intent?.hasExtra("userID") == true) activity?.intent?.getStringExtra("userID") else AppUtils.getCurrentUserId()

    }

    private fun isOwnProfile(): Boolean {
        // Also true when both ids are null.
        return (getUserId() == AppUtils.getCurrentUserId())
    }

    /**
     * Kept so that onDestroyView can unmount the React Native component.
     */
    private var premiumButtonRootView: ReactRootView? = null

    private fun addPremiumButton() {
        // Creates a React Native root view inside reactNativePremiumButton and starts the
        // "PremiumButton" component with a title, the asBanner flag set to false and the
        // profile-banner subscription reason; onViewCreated calls this only for the own profile.
        val premiumReactNativeButton = ReactRootView(this.activity)
        premiumButtonRootView = premiumReactNativeButton
        binding.reactNativePremiumButton.addView(premiumReactNativeButton)

        val initialProperties = Bundle().apply {
            putString("title", context?.getString(R.string.feed_promo_premium_title))
            putBoolean("asBanner", false)
            putString("subscriptionReason", SubscriptionReason.ProfileBanner.id)
        }
        premiumReactNativeButton.startReactApplication(
            App.instance.reactNativeHost.reactInstanceManager,
            "PremiumButton",
            initialProperties
        )
    }

    private fun setupClickListeners() {
        // The add buttons exist for every profile, but the listeners make them visible only on the
        // own profile.
        binding.addHorse.setOnClickListener { onEditHorseClick(it) }
        binding.profileAddStable.setOnClickListener { onStableScreenClick(it) }
    }

    //region Handler
    // click handlers
    private fun onEditHorseClick(view: View) {
        openEditHorse()

    }

    private fun onStableScreenClick(view: View) {
        openStableScreen()

    }

    private fun onNotificationClick(view: View) {
        val intent = Intent(context, NotificationActivity::class.java)
        startActivity(intent)
    }

    /**
     * Handles toolbar menu items: edit, notification and settings each start their activity and
     * return true, and anything else returns false.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_edit -> {
                val edit = Intent(context, EditUserActivity::class.java)
                startActivity(edit)
                return true
            }
            R.id.menu_notification -> {
                val notification = Intent(context, NotificationActivity::class.java)
                startActivity(notification)
                return true
            }
            R.id.menu_settings -> {
                val settings = Intent(context, SettingsActivity::class.java)
                startActivity(settings)
                return true
            }
            else -> {
                false
            }
        }
    }
    //endregion


    private fun setProfilePicture(userProfilePic: String?, userId: String?) {

        // Glide.with(this) and getString need an attached fragment, so the method returns early
        // when it is not added.
        if (!isAdded) {
            return
        }

        // An empty id is reported and then ends in the placeholder branch, because ref is only
        // built for a non-empty id.
        if (userId == "") {
            CrashReporter.recordNonFatal(Throwable("Missing userId while setUserProfilePicture"))
        }

        // Points to userprofile/<userId>/full under the bucket_ref storage root; it needs a
        // picture value and a non-empty user id.
        val ref = if (userProfilePic != null && userId != null && userId != "") FirebaseStorage.getInstance().getReferenceFromUrl(getString(R.string.bucket_ref)).child("userprofile").child(userId).child("full") else null


        val placeholderImage = R.drawable.ic_person_white_padded

        if (ref != null && userProfilePic != null) {
            // The picture value is the cache signature, so a new value makes Glide fetch again
            // instead of reusing the cached image for the same storage path.
            val options = RequestOptions().centerCrop().placeholder(placeholderImage).signature(ObjectKey(userProfilePic))
            Glide.with(this)
                .load(ref)
                .apply(options)
                .listener(object : RequestListener<Drawable> {

                    // Shows the header gradients and returns false, so Glide still puts the
                    // drawable into the image view.
                    private fun showImage(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        // show the header gradients once the image has loaded
                        binding.userProfileGradientBottom.visibility = View.VISIBLE
                        binding.userProfileGradientTop.visibility    = View.VISIBLE
                        return false
                    }

                    // Returning false leaves failure handling to Glide, and the gradients are not
                    // shown.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean { return false }

                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        return showImage(resource, model, target, dataSource, isFirstResource)
                    }

                })
                .into(binding.userProfileImage)

        } else {
            // Used when there is no picture value or no usable user id.
            binding.userProfileImage.setImageResource(placeholderImage)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CrashReporter.log("UserProfileFragment onCreate")

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflate the layout for this fragment
        viewBinding = UserProfileBinding.inflate(layoutInflater, container, false)

        return binding.root
    }

    override fun onDestroy() {
        // Removes the callback that onResume registers under the "UserProfile" key.
        DataCache.getInstance().userDataListeners.remove("UserProfile")

        super.onDestroy()
    }

    override fun onDestroyView() {
        // Unmounted before the view hierarchy goes away, so the React component does not outlive
        // it.
        premiumButtonRootView?.unmountReactApplication()
        premiumButtonRootView = null
        super.onDestroyView()

        // Cleared after super so that later asynchronous callbacks see null and skip their view
        // updates.
        viewBinding = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // When the fragment becomes visible again, it casts the host to TabActivity to reset the
        // status bar style and records the profile screen for tracking.
        if (!hidden) {
            (activity as TabActivity).setStatusBarStyle(false)
            ScreenTrackingType.ProfileScreen.setCurrentScreen(activity)
        }
        super.onHiddenChanged(hidden)
    }

    override fun onPause() {
        // Each listener is added again in onResume, so every pause and resume cycle replaces the
        // registrations.
        horsesListener?.remove()
        stablesListener?.remove()
        userListener?.remove()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Returns before attaching anything when there is no host activity or no view.
        if (this.activity == null || viewBinding == null) {
            return
        }


        // Users with premium do not see the React Native premium button.
        if (AppUtils.hasPremium()) {
            binding.reactNativePremiumButton.visibility = View.GONE
        } else {
            binding.reactNativePremiumButton.visibility = View.VISIBLE
        }

        listenUserHorses()
        listenUserStables()
        setupTrophies()

        val userId = getUserId()

        // For another user's profile, the picture and title come from a live listener on that
        // user's public document. Example: firstName "Ann" with a null lastName gives the title
        // "Ann " with a trailing space.
        if (activity?.intent?.hasExtra("userID") == true && userId != null) {

            userListener = PublicUserData.documentRef(userId).addSnapshotListener { snapshot, error ->

                snapshot?.let {
                    it.toObject(PublicUserData::class.java)?.let { userData ->

                        setProfilePicture(userData.picture, userId)
                        binding.userProfileCollapsingToolbar.title = "${userData.firstName} ${userData.lastName ?: ""}"

                    }

                }

                // A failed listener only records a non-fatal report, and the header keeps its last
                // values.
                if (error != null) {
                    CrashReporter.recordNonFatal(Throwable("Public user data listener failed", error))
                }

            }

        } else {
            // rely on the main user listener
            val userData = DataCache.getInstance().userData

            // The own profile reads the cached user data once per resume; the callback registered
            // below refreshes only the lists, not the header.
            if (userData != null) {

                setProfilePicture(userData.picture, userData.id)
                binding.userProfileCollapsingToolbar.title = AppUtils.getUserDisplayName()

            }

        }

        // update non-main user listener
        DataCache.getInstance().userDataListeners.put("UserProfile") {
            // Runs when the cached user data changes and rebinds the rows so that badges and owner
            // icons are recomputed; it uses null-checked viewBinding because it can fire after the
            // view is destroyed.
            viewBinding?.horseList?.adapter?.notifyDataSetChanged()
            viewBinding?.stableList?.adapter?.notifyDataSetChanged()
        }

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the own profile hosts the premium button; onResume then hides or shows it depending
        // on AppUtils.hasPremium.
        if (isOwnProfile()) {
            addPremiumButton()

        }

        setupClickListeners()
        val context = this.activity ?: return

        val toolbar = binding.userProfileToolbar

        // With a "userID" extra, the toolbar becomes the support action bar with an up arrow;
        // otherwise it carries the tab menu with the edit and notification items.
        if (activity?.intent?.hasExtra("userID") == true) {
            // select tab toolbar
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            val actionBar = (activity as AppCompatActivity).supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)

        } else {
            // select user toolbar
            toolbar.inflateMenu(R.menu.menu_tab)
            toolbar.menu.findItem(R.id.menu_edit).isVisible = true
            toolbar.menu.findItem(R.id.menu_notification).isVisible = true

            // The notification item uses an action view, so its click is set directly on that
            // view.
            val notificationMenuView: View? = toolbar.menu.findItem(R.id.menu_notification).actionView

            notificationMenuView?.setOnClickListener{ onNotificationClick(it) }

            // The badge count comes from UnseenCountProvider: a positive count shows the number,
            // and zero or less hides the badge.
            UnseenCountProvider().fetchUnseenCounts { unseenMessages, _ ->
                val badgeNumber: TextView? = toolbar.menu.findItem(R.id.menu_notification).actionView?.findViewById(R.id.badge_number)
                if (unseenMessages > 0) {
                    badgeNumber?.visibility = View.VISIBLE
                    badgeNumber?.text = unseenMessages.toString()

                } else {
                    badgeNumber?.visibility = View.GONE

                }

            }

            // click handler for Toolbar menu
            toolbar.setOnMenuItemClickListener { item ->
                onMenuItemSelected(item)
            }

        }

    }


}
