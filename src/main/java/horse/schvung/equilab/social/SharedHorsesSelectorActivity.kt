/*
 * Lets the user pick an active horse from the horses that are shared with one stable. onCreate
 * reads the stable id from the intent, finds that stable in DataCache, and closes the screen if
 * the id or the stable is missing. A coroutine on a background scope then fetches every horse of
 * the stable in parallel. It drops fetches that failed or came back empty, keeps only horses
 * marked shared with this stable, and then switches to the UI thread to install the adapter, show
 * or hide the empty message and hide the loading overlay. Tapping a row sets the active horse,
 * resolves any pending React selection promise and finishes; the scope is cancelled in onDestroy.
 */
package horse.schvung.equilab.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.lannetro.CrashReporter
import app.ui.binding.SharedHorsesSelectorBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.ImageRetriever
import horse.schvung.equilab.ReactCommunicator
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SharedHorsesSelectorActivity : AppCompatActivity() {

    companion object {
        /**
         * The extra key here must match the key onCreate reads, or the screen finishes at once.
         */
        fun createIntent(context: Context, stable: String): Intent {
            return Intent(context, SharedHorsesSelectorActivity::class.java).apply {
                putExtra("STABLE_ID", stable)


            }
        }
    }

    /**
     * Set once in onCreate; it stays null when the id is missing or the stable is not in the
     * cache.
     */
    private var stable: Stable? = null
    /**
     * Work runs on the Default dispatcher, so every view change inside it goes through
     * runOnUiThread.
     */
    private val fetchScope = CoroutineScope(Dispatchers.Default)

    override fun onDestroy() {
        // Cancelling the scope ties the loading coroutine to the activity's lifetime.
        fetchScope.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = SharedHorsesSelectorBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // A missing extra is reported as a non-fatal error, and the activity finishes.
        val intentStableId = intent.getStringExtra("STABLE_ID")
        if (intentStableId != null) {

            // If loadStables returns null, the safe call gives null too, and that case takes the
            // same reporting path as an unknown id.
            stable = DataCache.getInstance().loadStables()?.get(intentStableId)
            if (stable == null) {
                CrashReporter.recordNonFatal(
                    Throwable("Stable did not exist in cache"),
                    mapOf("stableID" to intentStableId)
                )
                finish()
            }
        } else {
            CrashReporter.recordNonFatal(Throwable("no stable id existed"))
            finish()
        }



        binding.toolbar.title = getString(R.string.general_shared_horses)
        binding.toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.arrow_back)
        binding.toolbar.setNavigationOnClickListener { finish() }

        val handler = fetchScope
        handler.launch {

            runOnUiThread {
                binding.loadingOverlay.visibility = View.VISIBLE
            }

            // With no stable or no horses this is empty, awaitAll returns an empty list and the
            // "no shared horses" view is shown.
            val horseIds = stable?.horses?.keys.orEmpty()

            // Fetch in parallel, then filter
            val detailedHorses = horseIds
                .map { id -> async { fetchHorseById(id) } }
                .awaitAll()
                .filterNotNull()
                .filter { horse ->
                    isSharedWithStable(horse, stable)
                }

            runOnUiThread {
                binding.noSharedHorses.visibility =
                    if (detailedHorses.isEmpty()) View.VISIBLE else View.GONE

                // A new adapter is built on every load and handed to the list on the main thread.
                val adapter = HorseSelectorAdapter(detailedHorses, this@SharedHorsesSelectorActivity)
                binding.horseList.adapter = adapter
                adapter.notifyDataSetChanged()
                binding.loadingOverlay.visibility = View.GONE
            }
        }
    }

    /**
     * Turns the task's success and failure callbacks into one suspend result. Success yields the
     * snapshot's toObject value, which may be null. Failure is reported and yields null, so a
     * single failed horse does not fail the whole awaitAll.
     */
    private suspend fun fetchHorseById(horseId: String): Horse? =
        suspendCoroutine { continuation ->
            Horse.documentRef(horseId).get()
                .addOnSuccessListener { snap ->
                    continuation.resume(snap.toObject(Horse::class.java))
                }
                .addOnFailureListener { e ->
                    CrashReporter.recordNonFatal(
                        Throwable("Failed to fetch horse in share horse selector", e)
                    )
                    continuation.resume(null)
                }
        }

    // Predicate to check if a horse should be included
    private fun isSharedWithStable(horse: Horse, stable: Stable?): Boolean {
        // A null sharedHorse counts as not shared.
        if (horse.sharedHorse != true) return false
        // The ids must be equal; with a null stable, only a horse whose stableId is also null
        // passes this check.
        if (horse.stableId != stable?.id) return false

        return true
    }

    inner class HorseSelectorAdapter(
        private val horses: List<Horse>,
        private val context: Context
    ) : RecyclerView.Adapter<HorseSelectorAdapter.HorseViewHolder>() {

        /**
         * Read once when the adapter is built, so the checkmark shows the active horse from that
         * moment.
         */
        private val activeHorse: Horse? = ActiveHorseHandler.getActiveHorse()

        inner class HorseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameView: TextView = itemView.findViewById(R.id.name_of_horse)
            val photoView: ImageView = itemView.findViewById(R.id.imageProfile)
            val checkView: ImageView = itemView.findViewById(R.id.checkMark)

            /**
             * On click make the given horse the active one, hand it to the waiting
             * selection promise and close the screen
             */
            fun bindClickListener(horse: Horse?) {
                // Setting the active horse comes before resolving the promise; then the whole
                // activity closes, not only the list.
                itemView.setOnClickListener {
                    ActiveHorseHandler.setActiveHorse(horse)
                    // With no pending promise, only the active horse changes before the screen
                    // closes.
                    ReactCommunicator.getSelectHorsePromise()?.resolve(ReactCommunicator.horseToMap(horse))
                    this@SharedHorsesSelectorActivity.finish()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorseViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.spinneritem_my_horse_profiles_arrow, parent, false)
            return HorseViewHolder(view)
        }


        override fun onBindViewHolder(holder: HorseViewHolder, position: Int) {
            bindItem(holder, position)
        }

        /**
         * Set all the items for every entry in the list
         *
         * @param holder    the holder of the entry's views
         * @param position  the current index in the list
         */
        fun bindItem(holder: HorseViewHolder, position: Int) {
            holder.photoView.visibility = View.VISIBLE

            val currentHorse = horses[position]

            // For the image
            val imageRetriever = ImageRetriever()
            // A new retriever is created for each bind and loads this horse's image into the row.
            imageRetriever.loadHorseImage(currentHorse, holder.photoView, context)

            // for the name
            holder.nameView.text = horses[position].nameOrNickname

            // Set Tag

            holder.itemView.tag = currentHorse.id

            // display if checkmark should be visible or not
            holder.checkView.visibility = when (activeHorse?.id == currentHorse.id) {
                true -> View.VISIBLE
                false -> View.GONE
            }

            // clicking the active horse passes no horse
            holder.bindClickListener(
                if (activeHorse?.id == currentHorse.id) {
                    null
                } else
                    currentHorse
            )
        }

        override fun getItemCount(): Int = horses.size


    }
}
