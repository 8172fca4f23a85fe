/*
 * Shows one horse's profile: its details, stable, riders, team chat and records, kept live by two
 * Firestore snapshot listeners. onResume attaches one listener to the horse document and one to
 * the users whose horses map marks this horse; onPause removes both, so updates arrive only while
 * the screen is in front. Each horse snapshot stores the horse and rebinds the header and info
 * rows. Each users snapshot replaces the rider list, refreshes the chat badge and records row, and
 * rebuilds the options menu, since whether the viewer is listed decides what they see. Whether the
 * viewer owns the horse is read from the launch intent's ownerID extra, not from the horse
 * document.
 */
package horse.schvung.equilab.social

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ActivityHorseProfileBinding
import app.ui.binding.ListItemBinding
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.PublicUserData
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.enums.Discipline
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.HandleGlideCache
import horse.schvung.equilab.reactActivities.ChatActivity
import horse.schvung.equilab.reactActivities.FriendsListActivity
import horse.schvung.equilab.reactActivities.GroupActivity
import horse.schvung.equilab.reactActivities.RecordsActivity
import horse.schvung.equilab.settings.EditHorseActivity
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import app.lannetro.CrashReporter
import app.lannetro.simpleClassName
import app.lannetro.TrainingSync2
import app.lannetro.AppUtils
import app.lannetro.AppPrefs
import unnamed.ActionsBottomSheet
import java.util.Calendar
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class HorseProfileActivity : AppCompatActivity() {
    /**
     * Null until the first horse snapshot arrives; the rider adapter, comparator and share flow
     * read the owner id and names from it.
     */
    private var horse: Horse? = null
    private lateinit var binding: ActivityHorseProfileBinding
    private lateinit var listBinding: ListItemBinding
    /**
     * Both registrations are created in onResume and removed in onPause, so a new pair is attached
     * each time the activity returns to the front.
     */
    private var horseListener: ListenerRegistration? = null
    private var usersListener: ListenerRegistration? = null
    /**
     * Empty until the first users snapshot; isCurrentUserListed reads it, so the chat badge,
     * records row and rider menu stay hidden until then.
     */
    private var users: List<PublicUserData> = ArrayList()
    
    /**
     * Registered as a field initialiser because result launchers must be registered before the
     * activity is started; onOptionsItemSelected launches the edit screen through it.
     */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult -> onEditResult(result) }

    /**
     * Orders riders with the horse's owner first, then by display name ignoring case; for example
     * owner "Zoe" with "bob" and "Adam" gives Zoe, Adam, bob.
     */
    private class UserComparator(private val activity: HorseProfileActivity) :
        Comparator<PublicUserData> {
        override fun compare(o1: PublicUserData, o2: PublicUserData): Int {
            // The owner id is read from the activity when each comparison runs; if the horse has
            // not loaded yet it is null, and since onUsersLoaded always sets each id from the
            // document id, no row matches and the order is by name only.
            val o1admin = o1.id == activity.horse?.ownerId
            val o2admin = o2.id == activity.horse?.ownerId

            // Exactly one of the two is the owner here, so the owner sorts first.
            return if (o1admin != o2admin) {
                if (o1admin) -1 else 1
            } else {
                o1.prettyName.compareTo(o2.prettyName, ignoreCase = true)
            }
        }
    }

    /**
     * Holds a fixed snapshot of riders; onUsersLoaded builds a new adapter for every users
     * snapshot instead of updating this one.
     */
    inner class UserProfileAdapter(
        private val userProfiles: List<PublicUserData>,
        private val context: Context
    ) : RecyclerView.Adapter<UserProfileAdapter.UserViewHolder>() {

        inner class UserViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
            val rootView: View = mView
            val nameView: TextView = mView.findViewById(R.id.list_name)
            private val iconView: ImageView = mView.findViewById(R.id.list_profile_icon)
            val overflowButton: ImageButton = itemView.findViewById(R.id.list_overflow_menu)
            val adminIcon: ImageView = mView.findViewById(R.id.list_admin_icon)

            /**
             * Loads the rider's circular thumbnail from the userprofile/<id>/thumb path in the
             * bucket named by bucket_ref.
             */
            fun loadAvatar(horseUserID: String) {
                val imageRef = FirebaseStorage.getInstance()
                    .getReferenceFromUrl(this@HorseProfileActivity.getString(R.string.bucket_ref))
                    .child("userprofile")
                    .child(horseUserID)

                // HandleGlideCache attaches a cache signature derived from the thumb reference;
                // the rider icon shows while the image loads. The finishing and destroyed check
                // below matters because Glide rejects loads bound to a destroyed activity.
                val requestOptions = HandleGlideCache
                    .withSignature(imageRef.child("thumb"), RequestOptions().circleCrop())
                    .placeholder(R.drawable.ic_rider_profile)

                // Reference to an image file in Cloud Storage
                if (!this@HorseProfileActivity.isFinishing && !this@HorseProfileActivity.isDestroyed) {
                    Glide
                        .with(this@HorseProfileActivity)
                        .load(imageRef.child("thumb"))
                        .apply(requestOptions)
                        .into(iconView)
                }
            }

            @SuppressLint("NonConstantResourceId")
            fun bindOverflowMenu(listedUserID: String) {
                // The id is captured per bind, so a recycled holder's click opens the menu for the
                // rider it currently shows.
                overflowButton.setOnClickListener { v: View -> this.showOverflowMenu(listedUserID, v) }
            }

            private fun showOverflowMenu(listedUserID: String, v: View?) {
                // The popup is anchored to the overflow button, not to the clicked view v.
                val overflowMenu = PopupMenu(context, overflowButton)

                overflowMenu.inflate(R.menu.menu_rider_list)

                // Set click listener for menu items
                overflowMenu.setOnMenuItemClickListener { item: MenuItem ->
                    onOverflowItemClick(
                        this@HorseProfileActivity,
                        listedUserID,
                        item
                    )
                }

                // Show the overflow menu
                overflowMenu.show()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.listitem_profile_admin, parent, false)
            return UserViewHolder(v)
        }

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            this.bindUser(holder, position)
        }

        override fun getItemCount(): Int {
            return userProfiles.size
        }

        /**
         * Only the remove-rider item acts, passing the listed user and this horse's id to
         * TrainingSync2; returning false reports the click as not consumed.
         */
        private fun onOverflowItemClick(
            activity: HorseProfileActivity,
            listedUserID: String,
            item: MenuItem
        ): Boolean {
            if (item.itemId == R.id.rider_list_remove_rider) {
                TrainingSync2().addOrRemoveCorider(listedUserID, activity.horse?.id)
            }

            return false
        }

        /**
         * Decides per row what the viewer may do: the admin icon marks the horse's owner, and the
         * overflow menu appears only when the viewer owns the horse and the row is someone else,
         * so an owner cannot remove themselves.
         */
        private fun bindUser(holder: UserViewHolder, i: Int) {
            holder.loadAvatar(userProfiles[i].id)

            holder.nameView.text = userProfiles[i].prettyName

            val userID = AppUtils.getCurrentUserId()

            // True when the viewer is the horse's owner; with the horse not loaded yet ownerId is
            // null, so this is false and no overflow menus show.
            val isUser = userID == horse?.ownerId

            val listedUserID = userProfiles[i].id

            val isSelf = userID == listedUserID

            val isAdmin = listedUserID == horse?.ownerId

            holder.rootView.setOnClickListener { v: View ->
                this.openUserProfile(
                    listedUserID,
                    v
                )
            }

            if (isAdmin) { // If user in this row is admin of the team
                holder.adminIcon.visibility = View.VISIBLE
            } else {
                holder.adminIcon.visibility = View.GONE
            }

            if (isUser && !isSelf) { // If the current user is the admin of the team and the user in this row is not the current user
                holder.overflowButton.visibility = View.VISIBLE
                holder.bindOverflowMenu(listedUserID)
            } else { // If current user is not an admin of the team
                holder.overflowButton.visibility = View.GONE
            }
        }

        @SuppressLint("NonConstantResourceId")
        private fun openUserProfile(listedUserID: String, v: View) {
            // The user id goes both into createIntent and into a separate userID extra.
            val userIntent =
                UserProfileReactActivity.createIntent(v.context, listedUserID)
            userIntent.putExtra("userID", listedUserID)
            v.context.startActivity(userIntent)
        }
    }

    /**
     * A result code of 19 from the edit screen closes this profile as well; any other code leaves
     * it open and the horse listener refreshes the data.
     */
    private fun onEditResult(result: ActivityResult) {
        if (result.resultCode == 19) {
            finish()
        }
    }

    /**
     * The share action builds an invite link; the remove action opens the friends list with this
     * horse's id and closes the sheet itself, while the share action leaves it open.
     */
    private fun showActionsDialog() {
        val actionsBottomSheet = ActionsBottomSheet()
        actionsBottomSheet.onShare {
            this.shareHorse()
        }
        actionsBottomSheet.onRemove {
            val intent = Intent(this, FriendsListActivity::class.java)
            intent.putExtra("horseId", horse?.id)
            startActivity(intent)
            actionsBottomSheet.dismiss()
        }
        actionsBottomSheet.show(supportFragmentManager, actionsBottomSheet.tag)
    }

    /**
     * Builds a long dynamic link whose target carries horse-invite=<horse id>, then asks for a
     * short version; onShareLinkCreated receives the result. Nothing happens if the horse has not
     * loaded.
     */
    private fun shareHorse() {
        val horse = this.horse ?: return

        val horseImageURL = horse.picture
        // The horse's picture string is used as the preview image URL when set; otherwise a fixed
        // logo image is used.
        val imageURI = if (horseImageURL != null)
            horseImageURL.toUri()
        else
            "https://logo-host.example/images/square_logo.png".toUri()

        val link = Uri.parse(getString(R.string.dynamic_link_domain) + "?horse-invite=" + horse.id)

        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(link)
            .setDomainUriPrefix(getString(R.string.dynamic_link_domain))
            // Open links with this app on Android
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder(packageName)
                    .setMinimumVersion(120)
                    .build()
            )
            .setIosParameters(
                DynamicLink.IosParameters.Builder("IOS_BUNDLE_ID")
                    .setAppStoreId("APP_STORE_ID")
                    .setMinimumVersion("96")
                    .build()
            )
            .setSocialMetaTagParameters(
                DynamicLink.SocialMetaTagParameters.Builder()
                    .setTitle(
                        getString(
                            R.string.horse_profile_horse_invitation_title,
                            DataCache.getInstance().userData?.firstName ?: "",
                            horse.nameOrNickname
                        )
                    )
                    .setDescription(getString(R.string.horse_profile_horse_invitation_description, horse.nameOrNickname))
                    .setImageUrl(imageURI)
                    .build()
            )
            .buildDynamicLink()

        // Passing the activity to addOnCompleteListener ties the listener to its lifecycle, so a
        // result arriving after the activity stops is not delivered.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(dynamicLink.uri)
            .buildShortDynamicLink()
            .addOnCompleteListener(this) { task -> this.onShareLinkCreated(task) }
    }

    /**
     * A failed shortening is dropped without a message. On success the short link becomes the
     * shared text and the invitation title the subject, offered through the system chooser.
     */
    private fun onShareLinkCreated(task: Task<*>) {
        if (!task.isSuccessful) return

        val dynamicLink = task.result as ShortDynamicLink
        val flowchartLink = dynamicLink.shortLink

        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, flowchartLink.toString())
            putExtra(
                Intent.EXTRA_SUBJECT,
                getString(R.string.horse_profile_horse_invitation_title, DataCache.getInstance().userData?.firstName ?: "", horse!!.nameOrNickname)
            )
        }
        startActivity(Intent.createChooser(sendIntent, "Share"))
    }

    /* Opens the horse actions sheet when the add rider button is clicked */
    private fun onActionsClick(view: View) {
        this.showActionsDialog()
    }

    /**
     * A load error is only logged; the code then carries on with whatever snapshot arrived. A null
     * snapshot or a document that does not map to a Horse, for example one that was deleted,
     * closes the screen.
     */
    private fun onHorseLoaded(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        if (e != null) {
            CrashReporter.log("Horse is null Horse Profile")
        }
        val newHorse = snapshot?.toObject(Horse::class.java)

        if (newHorse != null) {
            horse = newHorse
            bindHorse(newHorse)
        } else {
            finish()
        }
    }

    /**
     * Every users snapshot rebuilds the whole list: documents that map to PublicUserData get their
     * id from the document id, the list is sorted with the owner first, and a new adapter is
     * installed.
     */
    private fun onUsersLoaded(
        horseID: String,
        snapshot: QuerySnapshot?,
        e: FirebaseFirestoreException?
    ) {
        if (e != null) {
            CrashReporter.recordNonFatal(
                Throwable("Could not fetch horse users from HorseProfile", e)
            )
        }

        val newRiders: MutableList<PublicUserData> = ArrayList()

        if (snapshot != null) {
            for (doci in snapshot.documents) {
                val user = doci.toObject(
                    PublicUserData::class.java
                )
                val id = doci.id
                if (user != null) {
                    user.id = id
                    newRiders.add(user)
                }
            }
        }
        newRiders.sortWith(UserComparator(this))
        val adapter =
            UserProfileAdapter(newRiders, this)
        binding.riderList.adapter = adapter
        binding.riderList.isNestedScrollingEnabled = false
        adapter.notifyDataSetChanged()

        // users must be updated before the three calls below, because they all use
        // isCurrentUserListed to decide visibility and which menu to show.
        users = newRiders

        bindChatBadge(horseID)
        bindRecordsRow(horseID)
        invalidateOptionsMenu()
    }

    /**
     * Viewers not listed as riders never see the chat card. For listed viewers the card is shown
     * and the number appears only when positive; for example 3 unseen messages shows "3", and 0
     * hides the number but keeps the card.
     */
    private fun updateChatBadge(chatBadge: View, unseenCount: Int, badgeTextView: TextView) {
        if (!isCurrentUserListed()) {
            chatBadge.visibility = View.GONE
            return
        }

        if (unseenCount > 0) {
            badgeTextView.text = unseenCount.toString()
            badgeTextView.visibility = View.VISIBLE
        } else {
            badgeTextView.visibility = View.GONE
        }

        chatBadge.visibility = View.VISIBLE
    }

    private fun openChat(horseId: String, view: View?) {
        val chatIntent = Intent(applicationContext, ChatActivity::class.java)
        chatIntent.putExtra("horseID", horseId)
        chatIntent.putExtra("activityTitle", horse?.nameOrNickname)
        startActivity(chatIntent)
    }

    private fun openRecords(horseId: String, view: View?) {
        val recordsIntent = Intent(applicationContext, RecordsActivity::class.java)
        recordsIntent.putExtra("horseID", horseId)
        recordsIntent.putExtra("horseName", horse?.name)
        startActivity(recordsIntent)
    }

    /**
     * Returns the four-digit year of the birth date, or an empty string when none is set, which
     * bindInfoRow then replaces with the placeholder text.
     */
    private fun birthYearOf(horse: Horse): String {
        val calendar = Calendar.getInstance()
        val birthTimestamp = horse.birthDate

        if (birthTimestamp != null) {
            calendar.time = birthTimestamp.toDate()
            return calendar.get(Calendar.YEAR).toString()
        }

        return ""
    }

    /**
     * Counts the files listed directly under horserecords/<horseId>; listAll items exclude
     * sub-folders. A failure is reported and resumes with 0, so the caller always gets a number
     * and the coroutine never throws from here.
     */
    private suspend fun countHorseRecords(horseId: String): Int = suspendCoroutine { cont ->
        val storage = FirebaseStorage.getInstance()
        storage.getReferenceFromUrl(
            App.getInstance().getString(R.string.bucket_ref)
        ).child("horserecords/$horseId").listAll()
            .addOnSuccessListener { listResult ->
                cont.resume(listResult.items.size)
            }
            .addOnFailureListener { e ->
                CrashReporter.recordNonFatal(
                    Throwable("Failed to get horse records count", e),
                    hashMapOf("horseID" to horseId)
                )
                cont.resume(0)
            }
    }

    /**
     * Ownership comes only from the ownerID launch extra; a launch without it means no owner menu,
     * no add-rider button and no edit entry, whatever the horse document says.
     */
    private fun isOwner(): Boolean {
        val userID = AppUtils.getCurrentUserId()
        val ownerID = intent.getStringExtra("ownerID")
        return intent.hasExtra("ownerID") && (ownerID == userID)
    }

    /**
     * A rider is a listed user who is not the owner, so the two menu cases in onCreateOptionsMenu
     * never overlap.
     */
    private fun isRider(): Boolean {
        return !isOwner() && isCurrentUserListed()
    }

    private fun isCurrentUserListed(): Boolean {
        return users.any { it.id == AppUtils.getCurrentUserId() }
    }

    /**
     * Finds this horse's chat among the user's valid chats; no chat means 0 unseen. runOnUiThread
     * runs at once on the main thread and posts otherwise, so the DataCache callback can reach
     * this from any thread.
     */
    private fun bindChatBadge(horseId: String) {
        val userChats = AppUtils.getValidChats()
        val horseChat = userChats?.values?.find { it.horseId == horseId }
        val unseenCount = horseChat?.unseenCount ?: 0

        val chatCardView = findViewById<View>(R.id.team_chat_card)
        val chatBadgeTextView = findViewById<TextView>(R.id.badge_number)
        runOnUiThread {
            updateChatBadge(chatCardView, unseenCount, chatBadgeTextView)
        }

        chatCardView.setOnClickListener { v -> openChat(horseId, v) }
    }

    /**
     * A null or empty value is shown as the general_two_numbers_placeholder string so no row is
     * left blank.
     */
    private fun bindInfoRow(row: View, description: String, value: String?, drawable: Int) {
        row.findViewById<TextView>(R.id.description).text = description
        val filledValue = if (value == null || value == "") getString(R.string.general_two_numbers_placeholder) else value
        row.findViewById<TextView>(R.id.value).text = filledValue
        row.findViewById<ImageView>(R.id.image).setImageDrawable(ContextCompat.getDrawable(this, drawable))
    }

    /**
     * The divider stays visible in both cases; only the records row itself and its click handler
     * depend on the viewer being listed.
     */
    private fun bindRecordsRow(horseId: String) {
        val recordsView = binding.recordsView
        val recordsDivider = binding.recordsDividerLine

        if (!isCurrentUserListed()) {
            recordsView.visibility = View.GONE
            recordsDivider.visibility = View.VISIBLE
            return
        }

        recordsView.visibility = View.VISIBLE
        recordsDivider.visibility = View.VISIBLE
        recordsView.setOnClickListener { view -> openRecords(horseId, view) }
    }

    /**
     * Called for every horse snapshot, so each field, the toolbar and the header image are rebound
     * on each change to the document.
     */
    private fun bindHorse(horse: Horse) {
        val stable = binding.profileChooseStable
        val stableId = horse.stableId
        // The stable section is shown as soon as an id exists; bindStable later hides the inner
        // row if the stable cannot be read.
        stable.visibility = if (stableId != null) View.VISIBLE else View.GONE

        if (stableId != null) {
            // The stable is fetched on the main dispatcher, and the finishing check stops a late
            // result from touching views of a closed screen.
            CoroutineScope(Dispatchers.Main).launch {
                val stable = fetchStable(stableId)
                if (isFinishing || isDestroyed) return@launch
                listBinding.listName.text = stable?.name
                bindStable(stableId, stable)
            }
        }

        val horseBirthYearView = binding.horseBirthYear
        val birthYearString = getString(R.string.edit_horse_birth_year)
        bindInfoRow(horseBirthYearView.root, birthYearString, birthYearOf(horse), R.drawable.ic_birth_year)

        val horseGenderArray = arrayOf<String>(
            resources.getString(R.string.edit_horse_mare),
            resources.getString(R.string.edit_horse_gelding),
            resources.getString(R.string.edit_horse_stallion)
        )
        val horseGenderView = binding.horseGender
        val genderString = getString(R.string.edit_horse_horse_gender)
        // horse.type indexes this array, so it is expected in 0..2 (mare, gelding, stallion); a
        // null type shows as mare.
        bindInfoRow(horseGenderView.root, genderString, horseGenderArray[horse.type ?: 0], R.drawable.gender)

        val horseBreedView = binding.horseBreed
        val breedString = getString(R.string.edit_horse_horse_breed)
        bindInfoRow(horseBreedView.root, breedString, horse.horseBreed, R.drawable.ic_breed)

        // A missing discipline is looked up as id 0; an unknown id yields an empty string, which
        // becomes the placeholder.
        val disciplineString = Discipline.getById(horse.discipline ?: 0)?.translated ?: ""
        val disciplineView = binding.horseDiscipline
        val disciplineName = getString(R.string.edit_horse_main_discipline)
        bindInfoRow(disciplineView.root, disciplineName, disciplineString, R.drawable.ribbon)

        binding.horseProfileCollapsingToolbar.title = horse.nameOrNickname

        // Runs on every snapshot; the up arrow simply finishes through onSupportNavigateUp.
        setSupportActionBar(binding.horseProfileToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        val requestOptions = RequestOptions()
            .placeholder(getDrawable(R.drawable.horse_padded_white))
            .centerCrop()

        // A picture value only signals that an image exists; the image itself is always read from
        // horseprofile/<id>/full in the bucket.
        val storageRef = if (horse.picture != null) {
            FirebaseStorage.getInstance().getReferenceFromUrl(this.getString(R.string.bucket_ref))
                .child("horseprofile")
                .child(horse.id)
                .child("full")
        } else null

        val relativePath = horse.picture

        if (isFinishing || isDestroyed) return
        if (relativePath == null || storageRef == null) {
            binding.horseProfileImage.setImageResource(R.drawable.horse_padded_white)
        } else {
            // The picture path is the cache key, so a changed picture is loaded again
            Glide
                .with(this@HorseProfileActivity)
                .load(storageRef)
                .apply(requestOptions.signature(ObjectKey(relativePath)))
                .into(binding.horseProfileImage)
        }
    }

    /**
     * Resumes with the stable only when both its id and name are present; a missing document,
     * incomplete fields or a failed read all resume with null, so callers must treat null as "no
     * stable to show".
     */
    private suspend fun fetchStable(stableId: String): Stable? = suspendCoroutine { cont ->
        val stablesRef = AppUtils.getFirestore().document("stables/$stableId")
        stablesRef.get()
            .addOnSuccessListener { doc ->
                val stable = doc.toObject(Stable::class.java)
                if (stable?.id != null && stable.name != null) {
                    cont.resume(stable)
                } else {
                    cont.resume(null)
                }
            }
            .addOnFailureListener { cont.resume(null) }
    }

    /**
     * Shows the stable row with its circular picture and opens the group screen on click; the
     * row's own overflow menu is always hidden here.
     */
    private fun bindStable(stableId: String, stable: Stable?) {
        binding.profileChooseStable.visibility = View.VISIBLE
        listBinding.listOverflowMenu.visibility = View.GONE

        val placeholderOptions = RequestOptions()
            .placeholder(this.getDrawable(R.drawable.group_placeholder_image))
            .circleCrop()

        // Without a stable or picture URL the model is null and the group placeholder image stays.
        val groupPictureRef = stable
            ?.profilePictureURL
            ?.let { FirebaseStorage.getInstance().getReferenceFromUrl(it) }

        Glide
            .with(this)
            .load(groupPictureRef)
            .apply(placeholderOptions)
            .into(listBinding.listProfileIcon)

        // A null stable hides the inner row, although the surrounding section stays visible.
        val stableNotOK = stable == null
        listBinding.root.visibility = if (stableNotOK) View.GONE else View.VISIBLE

        listBinding.root.setOnClickListener {
            val groupIntent = GroupActivity.createIntent(this, stableId)
            groupIntent.putExtra("stableID", stableId)
            startActivity(groupIntent)
        }
    }

    /**
     * Shows the records count in parentheses only when it is positive and records have been seen
     * before; for example 4 files gives "<title> (4)", while 0 or never-seen records give the bare
     * title.
     */
    private fun loadRecordCount(horseId: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val recordCount = countHorseRecords(horseId)
            runOnUiThread {
                binding.recordsText.text = if (recordCount > 0 && AppPrefs.seenHorseRecordsAt != null) {
                    getString(R.string.horse_records_title) + " (" + recordCount + ")"
                } else {
                    getString(R.string.horse_records_title)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHorseProfileBinding.inflate(layoutInflater)
        listBinding = binding.groupView
        setContentView(binding.root)

        // Re-renders the chat badge and menu whenever cached user data changes. The entry is keyed
        // by the class name and removed in onDestroy, so a later instance replaces an earlier
        // one's entry.
        DataCache.getInstance().userDataListeners[simpleClassName()] = {
            val horseId = intent.getStringExtra("horseID")
            if (horseId != null) {
                bindChatBadge(horseId)
            }
            invalidateOptionsMenu()
        }
    }

    /**
     * Owners get the full menu, riders get it with edit hidden and remove-from-riders shown, and
     * anyone else gets none. onUsersLoaded calls invalidateOptionsMenu because the rider case
     * depends on the loaded users.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (isOwner()) {
            menuInflater.inflate(R.menu.menu_horse_profile, menu)
        } else if (isRider()) {
            menuInflater.inflate(R.menu.menu_horse_profile, menu)
            // Remove the "Edit horse" option
            menu.findItem(R.id.horse_profile_edit).isVisible = false
            // Add "Remove from my riders" option
            menu.findItem(R.id.horse_profile_remove_from_riders).isVisible = true
        }
        return true
    }

    override fun onDestroy() {
        DataCache.getInstance().userDataListeners.remove(simpleClassName())
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemID = item.itemId
        // Launched through editLauncher so that onEditResult sees the edit screen's result code.
        if (itemID == R.id.horse_profile_edit) {
            val horseID = intent.getStringExtra("horseID")
            if (horseID != null) {
                val intent = EditHorseActivity.newIntent(this, horseID)
                editLauncher.launch(intent)
            }
            return super.onOptionsItemSelected(item)
        }
        // Proceeds only with a horse id extra and a signed-in user; it then calls setFavoriteHorse
        // with the horse id and true and consumes the event.
        if (itemID == R.id.horse_profile_remove_from_riders) {
            val intent = intent
            val uid = AppUtils.getCurrentUserId()
            val correct = intent.hasExtra("horseID") && uid != null

            if (correct) {
                val horseID = intent.getStringExtra("horseID")
                TrainingSync2().setFavoriteHorse(horseID, true)
                return true
            }

            return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Removing both registrations stops snapshot callbacks while paused; onResume attaches fresh
     * ones.
     */
    override fun onPause() {
        if (horseListener != null) {
            horseListener!!.remove()
        }
        if (usersListener != null) {
            usersListener!!.remove()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Cleared until the horse snapshot supplies the name through bindHorse.
        binding.horseProfileCollapsingToolbar.title = ""

        val userID = AppUtils.getCurrentUserId()

        // Same rule as isOwner: the ownerID extra must exist and match the signed-in user.
        val isOwner = intent.hasExtra("ownerID") && (intent.getStringExtra("ownerID") == userID)

        if (isOwner) {
            binding.addRider.visibility = View.VISIBLE
            binding.addRiderIcon.visibility = View.VISIBLE
            binding.addRider.isClickable = true
            binding.addRiderLoading.visibility = View.GONE
            binding.teamFooter.visibility = View.VISIBLE
            binding.addRider.setOnClickListener { v: View -> this.onActionsClick(v) }
        } else {
            binding.addRider.visibility = View.GONE
            binding.teamFooter.visibility = View.GONE
        }

        // The new indicator shows only while records have never been seen.
        binding.recordsNewIndicator.visibility =
            if (AppPrefs.seenHorseRecordsAt == null) View.VISIBLE else View.GONE

        val horseId = intent.getStringExtra("horseID")
        // The chat badge and records row are first bound with the current users list, which may
        // still be empty, and are bound again when the users snapshot arrives.
        if (!horseId.isNullOrEmpty()) {
            println("Showing horse $horseId")
            bindChatBadge(horseId)
            bindRecordsRow(horseId)
            loadRecordCount(horseId)
            horseListener = Horse.documentRef(horseId)
                .addSnapshotListener { snapshot, e -> onHorseLoaded(snapshot, e) }
            usersListener = PublicUserData.dbRef()
                .whereEqualTo("horses.$horseId", true)
                .addSnapshotListener { snapshot, e -> onUsersLoaded(horseId, snapshot, e) }
        } else {
            // Without a horse id nothing can load, so the problem is reported and the screen
            // closes.
            CrashReporter.recordNonFatal(
                Throwable("HorseID is missing"),
                hashMapOf("HorseID" to horseId)
            )
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /**
         * ownerID is optional; leaving it out means the viewer is never treated as owner on this
         * screen.
         */
        fun createIntent(context: Context, horseID: String, ownerID: String?): Intent {
            val intent = Intent(context, HorseProfileActivity::class.java)
            intent.putExtra("horseID", horseID)
            if (ownerID != null) {
                intent.putExtra("ownerID", ownerID)
            }
            return intent
        }
    }
}
