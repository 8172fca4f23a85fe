/*
 * Stores the user's active horse as JSON in the "ActiveHorse" shared preferences and notifies
 * listeners when it changes. Reading activeHorse decodes the stored string. It keeps the horse
 * only if the current user owns it or belongs to its stable, and otherwise clears the stored
 * value. setActiveHorse writes or clears the value, passes the horse to ActiveHorsesHandler and
 * then calls every registered callback. A read that rejects a horse goes through
 * setActiveHorse(null), so even a read can fire the callbacks.
 */
package horse.schvung.equilab.network

import android.content.Context

import horse.schvung.equilab.models.Horse

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import app.lannetro.CrashReporter

import java.io.NotSerializableException

object ActiveHorseHandler {

    /**
     * Listeners are keyed by string, so registering a second listener under the same key replaces
     * the first. Each listener gets the new horse, or null, after every setActiveHorse call.
     */
    val callbacks: MutableMap<String, (Horse?) -> Unit> = mutableMapOf()

    private val preferences = App.getInstance().getSharedPreferences("ActiveHorse", Context.MODE_PRIVATE)
    /**
     * encodeDefaults writes fields that still hold their default values into the JSON as well.
     */
    private val format: Json = Json { encodeDefaults = true }

    fun getActiveHorse(): Horse? = activeHorse

    /**
     * The JvmName stops this getter from clashing on the JVM with the getActiveHorse() function
     * above.
     */
    @get:JvmName("activeHorseProperty")
    val activeHorse: Horse? get() {
        val jsonString = preferences.getString("activehorse", null) ?: return null
        val parsed = try {
            format.decodeFromString<Horse>(jsonString)
        } catch (e: Exception) {
            val exception = Throwable("Failed to parse horse string to horse object", e)
            CrashReporter.recordNonFatal(exception)
            // A string that cannot be decoded is cleared so later reads do not fail on it again.
            // This also notifies callbacks with null.
            setActiveHorse(null)
            null
        }
        // When userData is not cached, both lists are empty and any stored horse is rejected.
        val ownedHorses = DataCache.instance.userData?.horses?.keys ?: listOf()
        val ownedStablesIds = DataCache.instance.userData?.stables?.keys ?: listOf()
        //Perform sanity check, so we don't actually fetch
        //the loaded stable horse and horse even though no longer a member.
        val horse = if (parsed == null ||
            !ownedHorses.contains(parsed.id)) {
            // A horse that is not owned is kept only through its stable. For example, a horse
            // whose id is missing from userData.horses but whose stableId is in userData.stables
            // is kept, while one with a null stableId is dropped.
            if (parsed?.stableId == null ||
                !ownedStablesIds.contains(parsed.stableId)) {
                null
            } else {
                parsed
            }
        } else {
            parsed
        }
        // Any rejection clears the stored value and notifies callbacks with null.
        if (horse == null) setActiveHorse(null)
        return horse
    }

    fun setActiveHorse(horse: Horse?) {
        if (horse == null) {
            // Putting null removes the key, so the next read stops at the first null check.
            preferences.edit().putString("activehorse", null).apply()
        } else {
            try {
                val jsonString = format.encodeToString<Horse>(horse)
                preferences.edit().putString("activehorse", jsonString).apply()
            } catch (e: NotSerializableException) {
                val exception = Throwable("Failed to Serialize Horse object to json string", e)
                CrashReporter.recordNonFatal(exception, mapOf("horse" to horse, "horseId" to horse.id))
            }
        }
        // ActiveHorsesHandler keeps its own copy of the active horse for the React views.
        ActiveHorsesHandler.getInstance().setActiveHorse(horse)
        // Callbacks run after the preference write and the ActiveHorsesHandler update, in the
        // map's iteration order.
        callbacks.values.forEach { it(horse) }
    }

}
