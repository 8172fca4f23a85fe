/*
 * Keeps the signed-in user's data available from memory, from SharedPreferences and from a live
 * Firestore listener. setupListeners subscribes to the user document, and each snapshot is handled
 * on an IO coroutine. That coroutine stores the user through saveUserData, notifies
 * userDataListeners on the main thread, fetches and saves each referenced stable, and copies
 * notification flags into settings. The userData getter prefers App.app.user and falls back to the
 * stored JSON. Trainings already held in memory are returned sorted by date for the active horse
 * or for the user.
 */
package horse.schvung.equilab.network

import android.content.Context
import com.google.firebase.firestore.ListenerRegistration
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.UserDataFirebase
import java.io.IOException
import java.io.NotSerializableException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.coroutines.SupervisorJob
import training.Training
import app.lannetro.AppUtils
import app.lannetro.CrashReporter

class DataCache {

    companion object {
        /**
         * Returns the instance held by App.app. If no listener has been registered yet and a user
         * id is now known, it registers one. This covers an instance created before sign-in, when
         * init ran with a null id.
         */
        fun getInstance(): DataCache {
            val dataCache = App.app.dataCache
            val userId = AppUtils.currentUserId
            // make sure the cache is initialized
            if (!dataCache.initialized && userId != null) {
                dataCache.setupListeners(userId)
            }
            return dataCache
        }
        /**
         * The property and the function both delegate to getInstance, so any access may trigger
         * listener setup.
         */
        @get:JvmName("instanceValue")
        val instance: DataCache get() = getInstance()
        fun instance(): DataCache = getInstance()
    }

    /**
     * Becomes true only after setupListeners has registered a listener for a non-null id.
     */
    private var initialized = false
    val trainingCache: MutableMap<String, Training> = HashMap()
    /**
     * Callbacks keyed by an owner object and run in insertion order on the main thread for each
     * user snapshot; registering again with the same key replaces the earlier callback.
     */
    val userDataListeners: MutableMap<Any, (UserData) -> Unit> = LinkedHashMap()
    private var listenerRegistration: ListenerRegistration? = null
    private val json: Json = Json {
        encodeDefaults = true
    }
    /**
     * SupervisorJob stops one failed snapshot coroutine from cancelling the scope, so later
     * snapshots are still handled.
     */
    private val coroutineContext = Dispatchers.IO + SupervisorJob(null)
    private val scope = CoroutineScope(coroutineContext)

    /**
     * With no signed-in user this does nothing and leaves initialized false, so getInstance tries
     * again later.
     */
    init {
        setupListeners(AppUtils.currentUserId)
    }

    fun cacheTraining(training: Training) {
        trainingCache[training.id] = training
    }

    /**
     * Removes the user listener, empties the training cache and wipes the stored user and stable
     * JSON; App.app.user is not changed here.
     */
    fun clearLocalData() {
        listenerRegistration?.remove()
        trainingCache.clear()
        App.app.getSharedPreferences("localData.2021_01_31", Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun isUserDataMissing(): Boolean = userData == null

    fun getUserData(): UserData? = userData

    /**
     * Uses the active horse's training map when there is one, otherwise the user's, and returns
     * null when neither exists. Only ids already in trainingCache are included. Entries without a
     * date are dropped, and the rest are sorted by ascending date.
     */
    fun getSortedTrainings(): ArrayList<Training>? {
        val horse = ActiveHorseHandler.activeHorse
        val trainingHashMap = horse?.trainings ?: userData?.trainings
        if (trainingHashMap == null) return null

        val sortedList = ArrayList<Training>()
        for (trainingId in trainingHashMap.keys) {
            if (trainingCache.contains(trainingId)) {
                sortedList.add(trainingCache[trainingId] ?: continue)
            }
        }

        sortedList.removeAll {
             it.date == null
        }

        sortedList.sortBy {
            it.date
        }

        return sortedList
    }

    /**
     * The in-memory user is set before persisting, so readers see the new value even if encoding
     * fails. Storing a null string removes the key, which the getter then reads as absent.
     */
    fun saveUserData(userData: UserData?) {
        App.app.user = userData
        val editor = App.app.getSharedPreferences("localData.2021_01_31", Context.MODE_PRIVATE)
        try {
            if (userData != null) {
                val asString = json.encodeToString(UserData.serializer(), userData)
                editor.edit().putString("userData", asString).apply()
            } else {
                editor.edit().putString("userData", null).apply()
            }
        } catch (e: NotSerializableException) {
            e.printStackTrace()
        }
    }

    /**
     * Each stable is stored as JSON under its own id in the same preferences file; a null stable
     * or null id is ignored.
     */
    fun saveStable(stable: Stable?) {
        val stableId = stable?.id ?: return

        val editor = App.app.getSharedPreferences("localData.2021_01_31", Context.MODE_PRIVATE)
        try {
            val asString = json.encodeToString(Stable.serializer(), stable)
            editor.edit().putString(stableId, asString).apply()
        } catch (e: NotSerializableException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when there is no user or no stables map. Ids with no stored entry are skipped,
     * and entries that fail to decode are reported and left out, so the result can be smaller than
     * the user's stable set.
     */
    fun loadStables(): HashMap<String, Stable?>? {
        val editor = App.app.getSharedPreferences("localData.2021_01_31", Context.MODE_PRIVATE)
        val stables = this.userData?.stables?.keys ?: return null

        val result = HashMap<String, Stable?>()
        for (stableId in stables) {
            val stableAsString = editor.getString(stableId, null) ?: continue
            try {
                val asStable = Json.decodeFromString(Stable.serializer(), stableAsString)
                result[stableId] = asStable
            } catch (e: Exception) {
                CrashReporter.recordNonFatal(
                    Throwable("Failed to decode stable from string", e),
                    mapOf("StableID" to stableId)
                )
                e.printStackTrace()
            }
        }
        return result
    }

    @get:JvmName("userDataProperty")
    val userData: UserData?
        get() {
            if (App.app.user == null) {
                val editor = App.app.getSharedPreferences("localData.2021_01_31", Context.MODE_PRIVATE)
                val userDataString = editor.getString("userData", null)
                if (userDataString != null) {
                    try {
                        val result = Json.decodeFromString(UserData.serializer(), userDataString)
                        // Checked again so that a user set elsewhere in the meantime is not
                        // overwritten; the decoded value is still the one returned.
                        if (App.app.user == null) {
                            App.app.user = result
                        }
                        return result
                    } catch (e: Exception) {
                        try {
                            // Fall back to the Firebase model and convert it
                            val asUserDataFirebase =
                                Json.decodeFromString(UserDataFirebase.serializer(), userDataString)
                            val result = asUserDataFirebase.toNewModel()
                            if (App.app.user == null) {
                                App.app.user = result
                            }
                            return result
                        } catch (innerException: Exception) {
                            try {
                                CrashReporter.recordNonFatal(Throwable("Error with parsing user info"))
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
            return App.app.user
        }

    /**
     * Logs first, then returns without registering when userId is null. A snapshot that maps to a
     * user takes the success path even if error is also set. An error is reported only when no
     * user could be read.
     */
    fun setupListeners(userId: String?) {
        CrashReporter.log("Init DataCache")
        userId ?: return
        validateUserId(userId)
        listenerRegistration = UserData.documentRef(userId).addSnapshotListener { value, error ->
            scope.launch {
                val user = value?.toObject(UserData::class.java)
                if (user != null) {
                    saveUserData(user)
                    // Listener callbacks run on Main and complete before any stable fetch starts.
                    withContext(Dispatchers.Main) {
                        for ((_, onChange) in userDataListeners) {
                            onChange(user)
                        }
                    }
                    // Stable ids get the same character check as user ids before each stable is
                    // fetched and saved.
                    user.stables.keys.forEach {
                        validateUserId(it)
                        fetchStable(it)
                    }

                    // Update local notification settings when they change online
                    user.notifications.keys.forEach {
                        // Each notification flag from the server is mirrored into the settings
                        // preferences, and a missing value defaults to true.
                        App.app.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
                            .edit().putBoolean(it, user.notifications[it] ?: true)
                            .apply()
                    }
                } else if (error != null) {
                    CrashReporter.recordNonFatal(Throwable("Failed to fetch user", error))
                }
            }
        }
        initialized = true
    }

    /**
     * Reports an id that contains any of . # $ [ ]. The id is only logged and reported, never
     * rejected, so callers carry on either way.
     */
    private fun validateUserId(userId: String) {
        val REGEX_FORB = listOf('.', '#', '$', '[', ']')

        if (REGEX_FORB.firstOrNull { userId.contains(it) } != null) {
            CrashReporter.log("UserId is: " + AppUtils.currentUserId) // make sure userid is logged just once
            CrashReporter.recordNonFatal(Throwable("Something contains char $userId"))
        }
    }

    /**
     * Reads the stable once instead of listening for changes. When the stable's id is null, the
     * document id is filled in and the case is reported before saving.
     */
    private fun fetchStable(stableId: String) {
        Stable.documentRef(stableId).get().addOnSuccessListener {
            val stable = it.toObject(Stable::class.java)
            if (stable != null) {
                if (stable.id == null) {
                    stable.id = it.id
                    CrashReporter.recordNonFatal(Throwable("Stable id is null in datacache"))
                }
                saveStable(stable)
            }
        }
    }
}
