/*
 * Callback that replaces the holder training's types with the received map, read as string keys
 * and boolean values, then refreshes the slider visibility.
 */
package horse.schvung.equilab.duringTraining

import java.util.HashMap

class TrainingTypesHandler(private val activity: AfterTrainingActivity) : (HashMap<*, *>) -> Unit {
    override fun invoke(map: HashMap<*, *>) {
        AfterTrainingActivity.getHolderTraining(activity).trainingTypes = map as HashMap<String, Boolean>
        AfterTrainingActivity.refreshSliderVisibility(activity)
    }
}
