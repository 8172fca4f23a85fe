/*
 * Picks how the after-training screen gets its data. When editing and a tracking handler exists,
 * it stops tracking and saves. Otherwise it processes the stored training files.
 */
package horse.schvung.equilab.duringTraining

import horse.schvung.equilab.network.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import java.util.Date

class SaveOrProcessCoroutine(
    private val activity: AfterTrainingActivity,
    private val isEdit: Boolean,
    private val date: Date
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val tracker = App.instance.trackTrainingHandler
        // Each branch is started in the given scope and awaited at once, so invoke returns only
        // when that work is done, and its exceptions surface here.
        if (isEdit && tracker != null)
            scope.async { SaveTrainingCoroutine(activity, tracker, date).invoke() }.await()
        else
            scope.async { ProcessTrainingCoroutine(activity, date).invoke() }.await()
    }
}
