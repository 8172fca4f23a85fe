/*
 * Runnable that picks the active horse and opens the training tab screen for it. It looks the
 * horse up in ActiveHorsesHandler, turns the bridge arrays into string lists, and starts
 * TabActivity with them and the three strings.
 */
package horse.schvung.equilab

import android.app.Activity
import com.facebook.react.bridge.ReadableArray
import com.google.firebase.auth.FirebaseAuth
import app.lannetro.CrashReporter as CrashLogger
import horse.schvung.equilab.network.ActiveHorsesHandler
import horse.schvung.equilab.tabs.TabActivity

class LaunchTabActivityTask(
    private val horseId: String,
    private val trainingTypeIds: ReadableArray,
    private val trainingImages: ReadableArray?,
    private val activity: Activity,
    private val first: String,
    private val second: String,
    private val third: String,
) : Runnable {

    override fun run() {
        val horse =
            if (FirebaseAuth.getInstance().currentUser?.uid == horseId) {
                CrashLogger.logError(Throwable("User was horse"), null)
                null
            } else {
                ActiveHorsesHandler.getInstance().getHorse(horseId)
            }

        ActiveHorsesHandler.getInstance().setActiveHorse(horse)

        val types = trainingTypeIds.toArrayList().map { it.toString() }
        // A null image array gives an empty list, so the intent always gets a list.
        val images = if (trainingImages != null) {
            trainingImages.toArrayList().map { it.toString() }
        } else {
            listOf()
        }
        val intent =
            TabActivity.createTrainingIntent(activity, horseId, ArrayList(types), first, second, third, ArrayList(images), null, null)
        activity.startActivity(intent)
    }
}
