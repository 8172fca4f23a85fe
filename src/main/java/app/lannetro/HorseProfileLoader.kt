/*
 * Opens a horse profile screen for the signed-in user, or the profile tab when no horse can be
 * chosen. findHorseProfileIntent fetches every horse listed in the cached user data in parallel,
 * keeps the ones that deserialize, prefers those owned by the given user, and builds an intent for
 * the oldest. openHorseProfile runs that lookup on the main dispatcher, turns any exception into
 * the tab fallback, adds the user id and starts the intent.
 */
package app.lannetro

import android.content.Context
import android.content.Intent
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.social.HorseProfileActivity
import horse.schvung.equilab.tabs.TabActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.asDeferred
import java.util.Date

class HorseProfileLoader {

    suspend fun findHorseProfileIntent(context: Context, userId: String): Intent? {
        // With no cached user data the list is empty, so no horse is found and the result is null.
        val horseUIDs = DataCache.getInstance().userData?.horses?.keys ?: emptyList()
        val horses = horseUIDs.map { horseUID ->
            Horse.documentRef(horseUID).get().asDeferred()
        }.awaitAll().mapNotNull { it.toObject(Horse::class.java) }

        // Prefer the user's own horses, otherwise take any; pick the oldest one
        val userHorses = horses.filter { it.ownerId == userId }
        // A horse without createdAt counts as created now, so any dated horse is picked before it.
        val oldestHorse = userHorses.ifEmpty { horses }.minByOrNull { it.createdAt?.toDate() ?: Date() }

        return oldestHorse?.let { HorseProfileActivity.createIntent(context, it.id, it.ownerId) }
    }

    fun openHorseProfile(context: Context) {
        val userId = AppUtils.getCurrentUserId() ?: return
        // A fresh scope is made on each call and is not tied to the caller's lifecycle.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            val intent = (try {
                findHorseProfileIntent(context, userId)
            } catch (e: Exception) {
                null
            }) ?: TabActivity.createTabIntent(context, TabFragment.PROFILE)

            // The extra is set on whichever intent was chosen, including the tab fallback.
            intent.putExtra("userID", userId)
            context.startActivity(intent)
        }
    }

}
