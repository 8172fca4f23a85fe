/*
 * Shows the active horse (or the user, or a placeholder) in a header view, and opens a picker
 * dialog when that view is tapped. The picker is built in two passes: fetchHorseOptions reads
 * horse and stable IDs from the user's profile document into placeholder rows, and
 * loadHorseDetails then fetches each horse or stable and swaps its row in the adapter. When the
 * last fetch arrives, the adapter is re-sorted. The chosen row is passed back to onClick, which
 * either updates ActiveHorseHandler, opens the add-horse or stable screens, or launches the
 * premium flow. ActiveHorseHandler.callbacks keeps every selector in sync with the shared active
 * horse.
 */
package app.lannetro

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.calendar.CalendarFragment
import com.google.android.gms.tasks.OnSuccessListener
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.PublicUserData
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.ImageRetriever
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.settings.EditHorseActivity
import horse.schvung.equilab.social.SharedHorsesSelectorActivity
import horse.schvung.equilab.tabs.TabActivity
import horse.schvung.equilab.training.AddManualTrainingActivity
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.asTask
import app.lannetro.HorseListAdapter.HorseListAdapterValue as HorseListItem
import app.lannetro.HorseListAdapter.RowType
import trends2.TrendsFragment

/**
 * key names this selector's entry in ActiveHorseHandler.callbacks. A second selector created with
 * the same key, or with no key in the same activity class, replaces the first one's callback.
 */
class HorseSelector(
    val activity: Activity,
    private val view: View,
    private val includeUser: Boolean,
    showSwitchIcon: Boolean,
    key: String? = null,
    private val allowAddHorse: Boolean = false
) : View.OnClickListener {

    private val imageRetriever = ImageRetriever()
    /**
     * Starts from the shared active horse. After that it changes only through the picker or the
     * ActiveHorseHandler callback.
     */
    var selectedHorse: Horse? = ActiveHorseHandler.activeHorse
    private val nameView: TextView
    private val imageView: ImageView

    init {
        view.setOnClickListener(this)
        nameView = view.findViewById(R.id.horse_name)
        imageView = view.findViewById(R.id.imageProfile)
        // The switch icon is hidden with GONE, so it takes no layout space when showSwitchIcon is
        // false.
        view.findViewById<ImageView>(R.id.switch_icon).visibility = if (showSwitchIcon) View.VISIBLE else View.GONE
        bindHorse(selectedHorse)

        val callbackKey = key ?: activity.localClassName
        // Skips updates once the activity is finishing, so a view that is being torn down is not
        // rebound.
        ActiveHorseHandler.callbacks[callbackKey] = { horse ->
            if (!activity.isFinishing) {
                selectedHorse = horse
                bindHorse(horse)
            }
        }
    }

    /**
     * Picks one of three looks. A horse shows its name and image. A null horse with includeUser
     * shows the user as "me". Otherwise a dimmed generic label is shown with the image hidden.
     */
    private fun bindHorse(horse: Horse?) {
        if (horse != null) {
            nameView.text = horse.name
            imageRetriever.loadHorseImage(horse, imageView, activity)
            imageView.visibility = View.VISIBLE
            nameView.alpha = 1.0f
        } else if (includeUser) {
            nameView.text = activity.getString(R.string.calendar_me)
            imageRetriever.loadUserImage(DataCache.instance.userData, imageView, activity)
            imageView.visibility = View.VISIBLE
            nameView.alpha = 1.0f
        } else {
            nameView.text = activity.getString(R.string.general_horse)
            imageView.visibility = View.GONE
            nameView.alpha = 0.32f
        }
    }

    override fun onClick(view: View?) {
        if (view == null) return
        // The picker opens only when the cached user data lists at least one horse. A null user or
        // an empty map shows the no-horse dialog instead.
        if (DataCache.instance.userData?.horses?.isNotEmpty() == true) {
            pickHorse(selectedHorse?.id, activity, includeUser, allowAddHorse) {
                when (it.type) {
                    RowType.ADD_HORSE -> {
                        // Adding a horse goes to the premium flow instead when the limit applies,
                        // meaning no premium and at least one owned horse.
                        if (isHorseLimitReached()) {
                            PremiumNavigator.launch(activity, SubscriptionReason.UnlimitedHorses, null, null)
                        } else {
                            activity.startActivity(EditHorseActivity.newIntent(activity))
                        }
                    }
                    RowType.HORSE -> {
                        if (it.isAvailableForSelection) {
                            val horse = it.data as? Horse
                            // Tapping the horse that is already selected clears the selection. For
                            // example, if horse "a" is active and "a" is tapped again, null is
                            // bound and set as active.
                            val horseToSelect = if (selectedHorse?.id == horse?.id) null else horse
                            bindHorse(horseToSelect)
                            ActiveHorseHandler.setActiveHorse(horseToSelect)
                            trackHorseScreen(activity)
                        } else {
                            // Locked horses are still listed but cannot be selected. Tapping one
                            // leads to the premium flow.
                            PremiumNavigator.launch(activity, SubscriptionReason.UnlimitedHorses, null, null)
                        }
                    }
                    RowType.USER -> {
                        // Choosing the user row means no horse is active, which bindHorse shows as
                        // "me" when includeUser is set.
                        bindHorse(null)
                        ActiveHorseHandler.setActiveHorse(null)
                        trackHorseScreen(activity)
                    }
                    RowType.STABLE -> {
                        val stableId = (it.data as? Stable)?.id
                        // A stable with no id opens nothing.
                        stableId?.let {
                            activity.startActivity(SharedHorsesSelectorActivity.createIntent(activity, stableId))
                        }
                    }
                    else -> {
                    }
                }
            }
        } else {
            showNoHorseDialog(activity)
        }
    }

    companion object {

        fun fetchHorseOptions(
            activity: Activity,
            includeUser: Boolean,
            allowAddHorse: Boolean,
            callback: (List<HorseListItem>) -> Unit
        ) {
            // The add-horse row goes in first. It does not depend on the network, so a failed
            // profile read still returns it.
            val horses = ArrayList<HorseListItem>()
            if (allowAddHorse) {
                val title = activity.getString(R.string.general_add_horse)
                horses.add(
                    HorseListItem(
                        RowType.ADD_HORSE,
                        "addHorse",
                        false, name = title
                    )
                )
            }

            // With no signed-in user id, no read is made and callback is never called, so no
            // picker appears.
            AppUtils.getCurrentUserId()?.let { uid ->
                PublicUserData.documentRef(uid).get().addOnSuccessListener { snapshot ->
                    val userProfile = snapshot.toObject(PublicUserData::class.java)
                    if (userProfile != null) {
                        // These rows carry only an id. Name, picture and lock state are filled in
                        // later by loadHorseDetails.
                        val horseItems =
                            userProfile.horses.keys.map { id ->
                                HorseListItem(
                                    RowType.HORSE, id, true
                                )
                            }
                        horses.addAll(horseItems)
                        horses.addAll(userProfile.stables.keys.map { id ->
                            HorseListItem(
                                RowType.STABLE,
                                id,
                                true
                            )
                        })

                        if (includeUser) {
                            DataCache.instance.userData?.let { user ->
                                val userItem = HorseListItem(
                                    RowType.USER,
                                    user.id,
                                    picture = user.picture,
                                    name = activity.getText(R.string.calendar_me)
                                        .toString(),
                                    data = user
                                )
                                // The user row is put at the front, ahead of the add-horse row
                                // when both exist.
                                horses.add(0, userItem)
                            }
                        }
                    }
                    // The same list is delivered on success and on a null profile, so a missing
                    // document still shows any preloaded rows.
                    callback(horses)
                }.addOnFailureListener {
                    callback(horses)
                }
            }
        }

        /**
         * Returns false (locked) only when all of these hold: the horse is owned, the user lacks
         * premium, the horse was created on or after a fixed cutoff, and LIMITING_HORSES_FIX is
         * on. Any single miss unlocks it.
         */
        fun isHorseUnlocked(horse: Horse): Boolean {
            val userData = DataCache.instance.userData
            val ownedHorseIds: Set<String> = userData?.ownedHorses?.keys ?: emptySet()
            val isNotOwned = !ownedHorseIds.contains(horse.id)

            val createdAt: com.google.firebase.Timestamp? = horse.createdAt
            // A horse without createdAt is dated now. It therefore counts as created after the
            // cutoff and can be locked.
            val date: Date = createdAt?.toDate() ?: Date()
            val calendar = Calendar.getInstance()
            // Calendar.set changes only year, month and day, so the cutoff keeps the current time
            // of day.
            calendar.set(2023, 3, 17) // Month is 0-based: 3 = April
            val isBeforeFixDate = date.compareTo(calendar.time) < 0

            return if (!isNotOwned
                && !AppUtils.hasPremium()
                && !isBeforeFixDate
                && FeatureFlag.LIMITING_HORSES_FIX.enabled()
            ) {
                /* locked */ false
            } else {
                /* unlocked */ true
            }
        }

        /**
         * The limit counts owned horses only. With one owned horse and no premium, adding another
         * is blocked.
         */
        fun isHorseLimitReached(): Boolean {
            val hasPremium = AppUtils.hasPremium()
            val hasOwnedHorses = DataCache.instance.userData?.ownedHorses?.isNotEmpty() == true
            return !hasPremium && hasOwnedHorses
        }

        private fun buildRowAndPost(
            counter: Ref.IntRef,
            row: HorseListItem,
            selectedId: String?,
            includeUser: Boolean,
            activity: Activity,
            adapter: HorseListAdapter,
            size: Int,
            result: Any?
        ) {
            // Counts this row as arrived even when the result cannot be turned into a new row, so
            // the completion check in replaceRow still fires.
            counter.element++

            val newRow: HorseListItem? = when (row.type) {
                RowType.HORSE -> (result as? Horse)?.let { horse ->
                    HorseListItem(
                        type = RowType.HORSE,
                        id = horse.id,
                        picture = horse.picture,
                        name = horse.name ?: "",
                        marked = selectedId == horse.id,
                        isAvailableForSelection = isHorseUnlocked(horse) || includeUser,
                        isPremiumHorse = !AppUtils.hasPremium(),
                        data = horse
                    )
                }

                RowType.STABLE -> (result as? Stable)?.let { stable ->
                    HorseListItem(
                        type = RowType.STABLE,
                        id = stable.id ?: return@let null,
                        name = stable.name ?: "",
                        data = stable
                    )
                }

                else -> null
            }

            // Adapter changes must happen on the UI thread, so every swap is posted there.
            activity.runOnUiThread {
                replaceRow(adapter, row, newRow, counter, size)
            }
        }


        private fun replaceRow(
            adapter: HorseListAdapter,
            row: HorseListItem,
            result: HorseListItem?,
            counter: Ref.IntRef,
            size: Int
        ) {
            // The placeholder is removed even when result is null, so horses and stables that fail
            // to map disappear from the list.
            adapter.remove(row)
            result?.let { adapter.add(result) }

            // size counts every row from fetchHorseOptions, and counter started at the number of
            // preloaded rows. Equality therefore means every horse and stable row has been
            // handled. Example: user plus add-horse plus three horses gives size 5, starting at 2
            // and reaching 5 after three results.
            if (counter.element == size) {
                val owned = DataCache.instance.userData?.ownedHorses?.keys ?: emptySet()

                // The oldest owned horse is always usable
                adapter.items.filter {
                    it.type == RowType.HORSE && owned.contains(it.id)
                }
                    .sortedWith(compareBy {
                        (it.data as? Horse)?.createdAt
                    })
                    .firstOrNull()
                    ?.let {
                        // Removing and reinserting the row keeps the adapter's view of it in sync
                        // after its flags change. The sort below decides its final position.
                        adapter.remove(it)
                        it.isAvailableForSelection = true
                        it.isPremiumHorse = false
                        adapter.insert(it, 0)
                    }

                // Rows are ordered by RowType declaration order, then available before locked,
                // then by name.
                adapter.sort(
                    compareBy(
                        { it.type },
                        { !it.isAvailableForSelection },
                        { it.name }
                    )
                )
            }

        }

        fun showNoHorseDialog(activity: Activity) {
            val noHorseLayout = R.layout.list_item_no_horse
            // Dialog with a custom layout offering a single add-horse action, used when the user
            // has no horses.
            val alert = Dialog(activity)
            alert.setContentView(noHorseLayout)
            // Cancelling re-sends the screen event of the view underneath, since the dialog
            // tracked its own screen when shown.
            alert.setOnCancelListener { onCancelPicker(activity, it) }
            alert.findViewById<LinearLayout>(R.id.no_horse_view_add).setOnClickListener { view ->
                onAddHorseClick(activity, alert, view)
            }
            SegmentAnalyticsScreen.SelectHorse.trackScreen()
            alert.show()
        }

        fun onCancelPicker(activity: Activity, di: DialogInterface) {
            trackHorseScreen(activity)
        }

        fun onAddHorseClick(activity: Activity, alert: Dialog, view: View) {
            activity.startActivity(EditHorseActivity.newIntent(activity))
            alert.dismiss()
        }

        fun pickHorse(
            selectedId: String?,
            activity: Activity,
            includeUser: Boolean,
            allowAddHorse: Boolean = false,
            chosenHorse: (HorseListItem) -> Unit
        ) {
            // The dialog is built only after the ID list arrives, and detail loading starts only
            // after it is shown.
            fetchHorseOptions(activity, includeUser, allowAddHorse) { horses ->
                val layoutId = R.layout.spinneritem_my_horse_profiles_arrow
                val adapter = HorseListAdapter(activity, layoutId, horses)
                val alert = AlertDialog.Builder(activity)

                alert.setAdapter(
                    adapter
                ) { di, which -> onItemChosen(chosenHorse, horses, di, which) }
                alert.setOnCancelListener { onPickerCancel(activity, it) }
                val dialog = alert.create()

                // Skips the dialog if the activity went away while the profile read was in
                // progress, since showing it then would fail.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    SegmentAnalyticsScreen.SelectHorse.trackScreen()
                    dialog.show()
                    loadHorseDetails(
                        activity, includeUser, allowAddHorse,
                        selectedId, adapter, horses
                    )
                }
            }
        }

        fun onItemChosen(
            chosenHorse: (HorseListItem) -> Unit,
            horses: List<HorseListItem>,
            di: DialogInterface, which: Int
        ) {
            // which indexes the horses list passed to the adapter, so it relies on that list
            // matching the rows as the adapter currently shows them.
            val selected = horses[which]
            chosenHorse(selected)
            di.dismiss()
        }

        fun onPickerCancel(activity: Activity, di: DialogInterface) {
            trackHorseScreen(activity)
        }

        fun trackHorseScreen(activity: Activity) {
            if (activity is TabActivity) {
                // first throws if no TabFragment matches, so selectedItemId2 must be one of the
                // barItemViewId values.
                val tab = TabFragment.values().first { activity.selectedItemId2 == it.barItemViewId }
                val fragment = activity.fragments[tab]
                if (fragment is TrendsFragment) {
                    SegmentAnalyticsScreen.Trends.trackScreen()
                } else if (fragment is CalendarFragment) {
                    SegmentAnalyticsScreen.Calendar.trackScreen()
                }

            } else if (activity is AddManualTrainingActivity) {
                SegmentAnalyticsScreen.ManualEntry.trackScreen()
            }
        }

        fun loadHorseDetails(
            activity: Activity,
            includeUser: Boolean,
            allowAddHorse: Boolean,
            selectedId: String?,
            adapter: HorseListAdapter,
            horses: List<HorseListItem>
        ) {
            val trainingSync = TrainingSync2()
            val counter = Ref.IntRef()
            // Seeds the counter with the rows that need no fetch (user and add-horse), so only
            // horse and stable results have to be counted up to size.
            counter.element = when {
                includeUser && allowAddHorse -> 2  // user + add horse
                !includeUser && allowAddHorse -> 1 // add horse only
                includeUser && !allowAddHorse -> 1 // user only
                else -> 0                          // nothing preloaded
            }
            val size = horses.size
            // The coroutine walks a copy taken now, so adapter changes to the list during loading
            // do not affect which rows are fetched.
            val rows = horses.toList()

            CoroutineScope(Dispatchers.Default).launch {
                rows.forEach { row ->
                    val listener = OnSuccessListener<Any?> { result ->
                        buildRowAndPost(
                            counter, row, selectedId, includeUser,
                            activity, adapter, size, result
                        )
                    }

                    when (row.type) {
                        // Each fetch runs as its own async child of the Default-dispatcher scope.
                        // asTask exposes the result to the Task success listener, which builds and
                        // posts the row.
                        RowType.HORSE -> async(block = {
                            trainingSync.fetchHorse(row.id)
                        }).asTask().addOnSuccessListener(listener)

                        RowType.STABLE -> async(block = {
                            trainingSync.fetchStable(row.id)
                        }).asTask().addOnSuccessListener(listener)

                        else -> { /* no op */
                        }
                    }
                }
            }
        }
    }
}
