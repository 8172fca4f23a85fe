/*
 * Shows the shared horses of one stable, named by the "stableID" intent extra, in a list where
 * tapping a horse toggles it as a favorite. onCreate resolves the stable from DataCache or by
 * fetching its Firestore document, then showStable fills the header and calls loadSharedHorses.
 * That load chains StableHorsesLoader and HorseSnapshotCollector to fetch the stable document and
 * then each horse document. Results are appended to the horses list that the adapter was given,
 * and updateViews toggles the loading and empty views, sorts by name and refreshes the adapter.
 */
package horse.schvung.equilab.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.TrainingSync2
import app.ui.binding.SettingsMyHorsesBinding
import com.google.firebase.firestore.DocumentSnapshot
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.settings.EditHorseActivity
import horse.schvung.equilab.settings.EditStableActivity

/**
 * Activity used to select one of the users shared horses.
 */
class SelectHorsesActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds the intent this activity expects; onCreate reads the "stableID" extra and
         * finishes the activity when it is absent.
         */
        fun createIntent(context: Context, stableId: String): Intent {
            val intent = Intent(context, SelectHorsesActivity::class.java)
            intent.putExtra("stableID", stableId)
            return intent
        }
    }

    /**
     * Receives either an error or horses; the failure paths here pass the exception with an empty
     * list, and success passes a null exception.
     */
    interface HorsesCallback {
        fun onResult(e: Exception?, horses: List<Horse>?)
    }

    interface HorseClickListener {
        fun onHorseClick(v: View, horse: Horse?)
    }

    /**
     * Backing list shared by reference with SelectHorsesAdapter; it is mutated in place (appended
     * and sorted) rather than replaced, so the adapter sees the changes after
     * notifyDataSetChanged.
     */
    private val horses: MutableList<Horse> = mutableListOf()

    /**
     * Null until onCreate resolves it; on the Firestore path it is only set later, inside the
     * completion listener.
     */
    private var stable: Stable? = null

    private var adapter: SelectHorsesAdapter? = null

    private lateinit var binding: SettingsMyHorsesBinding


    /**
     * compareValues puts a null name, or a null horse, before any non-null name, so the order
     * becomes null, "Ace", "Bella".
     */
    class HorseNameComparator: Comparator<Horse?> {
        override fun compare(o1: Horse?, o2: Horse?): Int {
            return compareValues(o1?.name, o2?.name)
        }
    }

    private fun openHorseEditor() {
        val intent = EditHorseActivity.createIntent(this)
        startActivity(intent)
    }

    /**
     * Picks exactly one of four events from two flags: whether the current user owns the horse and
     * whether the new state is favorite. For example, a horse owned by someone else with
     * newFavorite true logs horseSharedFavorited.
     */
    private fun logFavoriteAnalytics(horse: Horse, newFavorite: Boolean) {
        val isOwnHorse = horse.ownerId == AppUtils.getCurrentUserId()
        val isFavoriteOwnedHorse = newFavorite && isOwnHorse
        val isUnFavoriteOwnedHorse = !newFavorite && isOwnHorse
        val isUnFavoriteSharedHorse = !newFavorite && !isOwnHorse
        val isFavoriteSharedHorse = newFavorite && !isOwnHorse
        if (isFavoriteOwnedHorse) {
            AnalyticsEvent.horseOwnedFavorited.log()
        } else if (isUnFavoriteOwnedHorse){
            AnalyticsEvent.horseOwnedUnfavorited.log()
        } else if (isFavoriteSharedHorse) {
            AnalyticsEvent.horseSharedFavorited.log()
        } else if (isUnFavoriteSharedHorse) {
            AnalyticsEvent.horseSharedUnfavorited.log()
        }
    }

    /**
     * First stage of the load: given the stable snapshot, it starts one fetch per horse key in the
     * stable. Each fetch gets its own HorseSnapshotCollector, and all of them share the same
     * snapshot list.
     */
    class StableHorsesLoader(private val callback: HorsesCallback,
                             private val list: MutableList<DocumentSnapshot>,
                             private val stableID: String)
        : (DocumentSnapshot?) -> Unit {
        class HorseSnapshotCollector(private val list: MutableList<DocumentSnapshot>,
                                         private val stable: Stable,
                                         private val stableID: String,
                                          private val callback: HorsesCallback)
            : (DocumentSnapshot?) -> Unit {

            override fun invoke(horseSnapshot: DocumentSnapshot?) =
                    onHorseSnapshot(horseSnapshot!!)

            /**
             * Every collector appends to the shared list, and only the append that makes the list
             * size equal the stable's horse count builds the result. With 3 horse keys, the third
             * snapshot to arrive triggers it, whatever order the fetches finish in.
             */
            fun onHorseSnapshot(horseSnapshot: DocumentSnapshot) {
                list.add(horseSnapshot)
                // once we've collected all of the horses for the stable, do something with the horse
                // list
                if (stable.horses?.size == list.size) {
                    val horses = mutableListOf<Horse>()

                    // extract each of the horses from its respective document snapshot
                    for (horseSnapshot in list) {
                        val horse = horseSnapshot.toObject(Horse::class.java)
                        if (horse != null) {
                            // Keeps only horses flagged as shared whose stableId matches this
                            // stable, so listed horses that are unshared or assigned to another
                            // stable are dropped.
                            if (horse.sharedHorse == true && horse.stableId == stableID) {
                                horses.add(horse)
                            }
                        }
                    }

                    // hand the shared horses of this stable to the callback
                    callback.onResult(null, horses)
                }
            }
        }

        override fun invoke(stableSnapshot: DocumentSnapshot?) =
            onStableSnapshot(stableSnapshot!!)

        fun onStableSnapshot(stableSnapshot: DocumentSnapshot) {
            val stable = stableSnapshot.toObject(Stable::class.java)
            val horseList = stable?.horses
            // A missing stable or one with no horses reports an empty list at once, because no
            // collector would ever reach the completion count.
            if (stable != null && !horseList.isNullOrEmpty()) {
                for (entry in stable.horses) {
                    val task =  Horse.documentRef(entry.key).get()
                    val collector = HorseSnapshotCollector(list, stable, stableID, callback)
                    // Each failed horse fetch reports to the callback on its own, with the
                    // exception and an empty list.
                    task.addOnSuccessListener { collector.invoke(it) }
                            .addOnFailureListener { callback.onResult(it, mutableListOf()) }
                }
            } else {
                callback.onResult(null, mutableListOf())
            }
        }
    }

    /**
     * Fetches the current stable and then each of its horses, passing the shared ones to [callback].
     */
    private fun loadSharedHorses(callback: HorsesCallback) {
        // A fresh list for each load, shared by that load's collectors so their completion count
        // starts from zero.
        val list = mutableListOf<DocumentSnapshot>()

        val stable = (stable)
        // Nothing is fetched, and the callback is never called, when there is no current stable or
        // its id is null.
        stable?.id?.let {
            val loader = StableHorsesLoader(callback, list, stableID = it)
            val task = Stable.documentRef(it).get()
            task.addOnSuccessListener { loader.invoke(it) }
                .addOnFailureListener { callback.onResult(it, mutableListOf()) }
        }
    }

    /**
     * Opens the activity to edit the selected stable.
     */
    private fun openStableEditor() {
        val intent = Intent(this, EditStableActivity::class.java)
        // Opens the stable editor with no transition animation, passing the "StartChoose" flag and
        // the current stable id, which may be null.
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("StartChoose", true)
        intent.putExtra("stableID", stable?.id)

        startActivity(intent)
    }

    /**
     * Attaches all of the click listeners to the display items.
     */
    private fun bindClickListeners() {
        binding.chooseStableButton.setOnClickListener { openStableEditor() }
        binding.addHorseButton.setOnClickListener { openHorseEditor() }
    }

    /**
     * With no stable it prompts the user to choose one and leaves the loading view untouched.
     * Otherwise it titles the header and toolbar with the stable name and loads its shared horses.
     */
    private fun showStable(stable: Stable?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar_settings_my_horses)

        if (stable == null) {
            binding.stableTitle.text = resources.getString(R.string.select_horses_no_stable_chosen)
            binding.chooseStableButton.visibility = View.VISIBLE
        } else {
            binding.stableTitle.text = stable.name + " " + getString(R.string.general_horses)
            binding.chooseStableButton.visibility = View.GONE
            toolbar.title = getString(R.string.general_shared_horses, stable.name)

            if (stable.id != "") {
                loadSharedHorses(object: HorsesCallback {
                    override fun onResult(e: Exception?, newHorses: List<Horse>?) {
                        if (newHorses != null) {
                            // Appends rather than replaces; updateViews then sorts the list and
                            // refreshes the adapter.
                            horses.addAll(newHorses)
                        }
                        updateViews()
                    }
                })
            }
        }
    }

    /**
     * Hides the loading view once horses exist. With none, it shows the empty view when the stable
     * id is not the empty string. Sorting happens here so that each arrival of new horses is shown
     * in name order.
     */
    private fun updateViews() {
        if (horses.isNotEmpty()) {
            binding.loadingView.visibility = View.GONE
            binding.emptyView.visibility = View.GONE
        } else if (stable?.id != "") {
            binding.loadingView.visibility = View.GONE
            binding.emptyView.visibility = View.VISIBLE
        }
        if (horses.size > 1) {
            horses.sortWith(HorseNameComparator())
        }
        adapter?.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsMyHorsesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_settings_my_horses)

        // determine the stable
        val stableID = intent.getStringExtra("stableID")
        if (stableID != null) {
            val stables = DataCache.getInstance().loadStables()
            val cachedStable = stables?.get(stableID)

            // A stable missing from DataCache is fetched from Firestore. showStable then runs in
            // the completion listener after onCreate has returned, and receives null if the fetch
            // failed.
            if (cachedStable == null) {
                // reload the stable
                val task = Stable.documentRef(stableID).get()

                task.addOnCompleteListener() {
                    stable = if (it.isSuccessful) (it.result as DocumentSnapshot)
                            .toObject(Stable::class.java) else null
                    showStable(stable)
                }
            } else {
                stable = cachedStable
                showStable(stable)
            }
        } else {
            CrashReporter.recordNonFatal(Throwable("no stable id existed"))
            // just close the activity because we should never be here
            finish()
        }

        setSupportActionBar(toolbar)
        val ab = (supportActionBar)
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)
        }
        bindClickListeners()

        // Does nothing unless a horse, a current user id and the cached user's horse map are all
        // present.
        val horseListener = object: HorseClickListener {
            override fun onHorseClick(v: View, horse: Horse?) {
                val userId = AppUtils.getCurrentUserId()
                val userData = DataCache.getInstance().getUserData()
                val userHorses = userData?.horses?.keys

                val sharing = horse != null && userId != null && userHorses != null

                // determine if we should favorite or unfavorite the horse
                if (sharing) {
                    // The horse counts as a favorite when its id is among the keys of the cached
                    // user's horses map. The analytics call gets the negation as the new state,
                    // while setFavoriteHorse receives the current state.
                    val isFavorite = userHorses!!.contains(horse!!.id)
                    // Analytics are skipped for a horse with no owner id, since its ownership
                    // cannot be compared with the current user.
                    if (horse.ownerId != null) {
                        logFavoriteAnalytics(horse, !isFavorite)
                    }
                    val sync = TrainingSync2()
                    sync.setFavoriteHorse(horse.id, isFavorite)
                }
            }
        }

        // set up the recycler view
        adapter = SelectHorsesAdapter(horses, horseListener)
        // updateViews reaches the adapter through a safe call, so a refresh before this assignment
        // only updates the list, which is the same list handed to the adapter here.
        binding.horsesList.adapter = adapter

        binding.horsesList.isNestedScrollingEnabled = false
    }

    /**
     * Toolbar up navigation goes through onBackPressed, which just finishes the activity;
     * returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
