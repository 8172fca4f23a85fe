package horse.schvung.equilab.network

import android.content.Context

import app.lannetro.CrashReporter as CrashLogger

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.UserData

import java.io.IOException
import java.io.NotSerializableException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Singleton that mirrors the signed-in user's horses. Each horse is cached as JSON in
 * "FavoriteHorsesV2", keyed by horse id, and the active horse is stored under "activehorse" in
 * "ActiveHorse".
 */
class ActiveHorsesHandler private constructor() {
    private val completions = ArrayList<Completion>()
    /**
     * Encoding uses this configured format, while every decode here uses the default Json.
     */
    private val format = Json {
        encodeDefaults = true
    }

    private var activeHorse: Horse? = null

    /**
     * This state lives in the companion, so it outlives a reset of instance. reset clears the
     * listener map and the horse map, but not the stored preferences.
     */
    companion object {
        private var instance: ActiveHorsesHandler? = null
        private val sharedPreferences =
            App.appContext().getSharedPreferences("FavoriteHorsesV2", Context.MODE_PRIVATE)
        private val horseListeners = HashMap<String, ListenerRegistration>()
        private var horses = HashMap<String,Horse>()

        /**
         * The first call builds the handler, which starts the user-document listener, and then
         * loads the cached horses into memory.
         */
        fun getInstance(): ActiveHorsesHandler {
            if (instance == null) {
                instance = ActiveHorsesHandler()

                // Each key is a horse id and each value is its JSON. Entries that fail to decode
                // are skipped but stay in preferences.
                for (horseID in sharedPreferences.all.keys) {
                    val horseJson = sharedPreferences.getString(horseID, null)
                    if (horseJson != null) {
                        try {
                            val horse = Json.decodeFromString<Horse>(horseJson)

                            horses[horseID] = horse
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: Exception){
                            e.printStackTrace()
                            CrashLogger.recordException(Throwable("Parsing error activehorsehandler"), null)
                        }

                    }
                }
                // Without a signed-in user the handler has no listener, so it is not kept.
                if (FirebaseAuth.getInstance().currentUser == null) {
                    val handler = instance!!
                    instance = null
                    return handler
                }
            }
            return instance!!
        }
    }

    init {
        // listen on userdoc changes
        // adding and deleting horses

        val firebaseAuth = FirebaseAuth.getInstance()

        // Runs only when a user is signed in. It keeps the local horse cache in line with the keys
        // of the user document's horses map.
        firebaseAuth.currentUser?.uid?.let {
            UserData.documentRef(it)
                .addSnapshotListener { doc: DocumentSnapshot?, _ ->
                    val userData: UserData? = doc?.toObject(UserData::class.java)
                    // compare user favorite horse list with local list
                    val newIDs = userData?.horses?.keys ?: mutableSetOf<String>()

                    // Takes the union of remote and local ids, so one pass handles both removals
                    // and new subscriptions.
                    val localHorses = sharedPreferences.all.keys
                    val allUniqueIds = HashSet<String>()
                    allUniqueIds.addAll(newIDs)
                    allUniqueIds.addAll(localHorses)

                    for (key in allUniqueIds) {
                        val remote = newIDs.contains(key)
                        val local = localHorses.contains(key)

                        // The id is stored locally but no longer in the user document. It is
                        // dropped from preferences and memory, and the active horse is cleared
                        // before completions are notified, so they receive null.
                        if (!remote && local) {
                            // Delete horse locally
                            sharedPreferences.edit().remove(key).apply()
                            horseListeners.remove(key)?.remove()
                            if (horses.containsKey(key)) {
                                horses.remove(key)
                            }

                            getActiveHorse()?.let {
                                // if active horse was removed delete it
                                if (it.id == key) setActiveHorse(null)
                            }

                            for (completion in completions) {
                                completion.onHorseRemoved(key)
                                completion.onHorsesChanged(horses)
                                completion.onActiveHorseChanged(getActiveHorse())
                            }
                            continue
                        }
                        // At most one document listener per id. This also subscribes ids that
                        // exist only remotely; they reach preferences and the horses map only when
                        // their document snapshot arrives.
                        if (!horseListeners.containsKey(key)) {
                            // Subscribe to changes of horse document
                            val horseDocListener =
                                Horse.documentRef(key).addSnapshotListener(AddNewHorseHorseListener<DocumentSnapshot>(this))
                            horseListeners[key] = horseDocListener
                            continue
                        }
                    }
                }
        } ?: run {
            instance = null
        }
    }

    /**
     * Adds a completion to the active horse handler.
     *
     * @param completion The completion to be added.
     */
    fun addCompletion(completion: Completion) {
        completions.add(completion)
    }

    /**
     * Resets the ActiveHorsesHandler.
     */
    fun reset() {
        instance = null
        horses = HashMap()
        // With the map empty, the next user-document snapshot subscribes every horse again.
        horseListeners.values.forEach { it.remove() }
        horseListeners.clear()
    }

    /**
     * Returns the active horse.
     * If the activeHorse is not initialized, it tries to retrieve it from SharedPreferences.
     * If successful, it validates the parsed data. If the data fails validation, it resets the activeHorse to null.
     * If an exception occurs during parsing or validation, it clears the stored active horse and logs the exception.
     * @return The active horse.
     */
    fun getActiveHorse(): Horse? {
        // Served from memory once loaded. Otherwise it is read lazily from preferences.
        if (activeHorse != null) {
            return activeHorse
        } else {
            val string =
                App.appContext().getSharedPreferences("ActiveHorse", Context.MODE_PRIVATE)
                    .getString("activehorse", null)
            var activehorse: Horse? = null
            if (string != null) {
                // try-catch if activehorse fails parsing so no crash
                try {
                    activehorse = Json.decodeFromString<Horse>(string)
                    // Sanity-Check for won't all null entries
                    if (activehorse.ownerId.isNullOrEmpty() || activehorse.id.isEmpty() || activehorse.name.isNullOrEmpty()) {
                        activehorse = null
                        App.appContext().getSharedPreferences("ActiveHorse", Context.MODE_PRIVATE)
                            .edit().putString("activehorse", null).apply()
                    }
                } catch (e: Exception) {
                    CrashLogger.recordException(
                        Throwable("ActiveHorse parse exception", e), null
                    )
                    App.appContext().getSharedPreferences("ActiveHorse", Context.MODE_PRIVATE)
                        .edit().putString("activehorse", null).apply()
                }
            }
            // A null result is not cached, so every call retries preferences.
            if (activehorse == null) {
                return null
            } else {
                activeHorse = activehorse
            }
        }

        return activeHorse
    }

    /**
     * Retrieves a horse object based on the provided horse ID.
     *
     * @param horseId The ID of the horse.
     * @return The horse object if found, null otherwise.
     */
    fun getHorse(horseId: String?): Horse? {
        if (horseId == null) {
            return null
        }
        var horse: Horse? = null
        // Reads the persisted JSON, not the in-memory horses map.
        val horseJson = sharedPreferences.getString(horseId, null)
        if (horseJson != null) {
            try {
                horse = Json.decodeFromString<Horse>(horseJson)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception){
                CrashLogger.log("Error: ${e.message}")
                CrashLogger.recordException(Throwable("Serialize horse issue"), null)
            }
        }
        return horse
    }

    /**
     * Retrieves a list of horses.
     *
     * @return A List containing all the horses.
     */
    fun getHorses(): List<Horse> {
        // Returns a copy, so callers cannot change the handler's map.
        val list = ArrayList<Horse>()
        list.addAll(horses.values)
        return list
    }

    /**
     * Sets the active horse for the handler.
     *
     * @param horse The Horse object to be set as active. Pass null to unset the active horse.
     */
    fun setActiveHorse(horse: Horse?) {
        // Memory is updated and completions are notified even if encoding throws
        // NotSerializableException.
        activeHorse = horse
        try {
            if (horse != null) {
                val jsonString =
                    format.encodeToString(horse)
                App.appContext().getSharedPreferences("ActiveHorse", Context.MODE_PRIVATE)
                    .edit().putString("activehorse", jsonString).apply()
            } else {
                App.appContext().getSharedPreferences("ActiveHorse", Context.MODE_PRIVATE)
                    .edit().putString("activehorse", null).apply()
            }
        } catch (e: NotSerializableException) {
            e.printStackTrace()
        }
        for (completion in completions) {
            completion.onActiveHorseChanged(horse)
        }
    }

    interface Completion {
        /**
         * Called when a horse is added to the active horses handler.
         *
         * @param horse The horse that was added.
         */
        fun onHorseAdded(horse: Horse?)
        /**
         * Called when a horse is removed from the active horses list.
         *
         * @param horseId The ID of the horse that was removed.
         */
        fun onHorseRemoved(horseId: String?)
        /**
         * Called when the active horse changes.
         *
         * @param horse The new active horse.
         */
        fun onActiveHorseChanged(horse: Horse?)
        /**
         * Called when the list of horses changes.
         *
         * @param horses The updated HashMap of horses.
         */
        fun onHorsesChanged(horses: HashMap<String, Horse>)
    }

    private class AddNewHorseHorseListener<T>(private val handler: ActiveHorsesHandler) :
        EventListener<DocumentSnapshot> {
        /**
         * Handles snapshots of a single horse document.
         */
        override fun onEvent(value: DocumentSnapshot?, error: FirebaseFirestoreException?) {
            // Errors and empty snapshots are ignored, and the listener stays registered.
            if (error != null) {
                return
            }
            if (value == null) {
                return
            }
            val horse: Horse? = value.toObject(Horse::class.java)
            if (horse != null) {
                val h = handler.getActiveHorse()
                // Refreshes the active horse when this document is the active one. setActiveHorse
                // also persists it and notifies completions.
                if (h != null && (h.id == horse.id)) {
                    handler.setActiveHorse(horse)
                }
                try {
                    val jsonString: String =
                        handler.format.encodeToString(horse)
                    sharedPreferences.edit().putString(horse.id, jsonString).apply()
                    // The in-memory map is updated only after encoding succeeds.
                    horses[horse.id] = horse
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }
                // Every snapshot fires all three callbacks, even when nothing in the horse
                // changed.
                for (completion in handler.completions) {
                    completion.onActiveHorseChanged(handler.activeHorse)
                    completion.onHorseAdded(horse)
                    completion.onHorsesChanged(horses)
                }
            } else {
                // If Horse is null we delete the horseId from UserData->horses and ownedHorses
                val firebaseAuth = FirebaseAuth.getInstance()
                // A snapshot that maps to no Horse removes the id from the user document. The
                // user-document listener can then drop the local copy.
                firebaseAuth.currentUser?.uid?.let {
                    UserData.documentRef(it).update(
                        mapOf(
                            "horses.${value.id}" to FieldValue.delete(),
                            "ownedHorses.${value.id}" to FieldValue.delete(),
                        )
                    )
                    CrashLogger.log("UserId: $it")
                    CrashLogger.log("HorseId: ${value.id}")
                    CrashLogger.recordException(Exception("ActiveHorseHandler: Horse is null"), null)
                }
            }
        }
    }
}
