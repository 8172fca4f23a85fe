package horse.schvung.equilab.duringTraining

import training.Training

class TrainingListHandler(private val activity: AfterTrainingActivity) : (ArrayList<Training>?) -> Unit {
    override fun invoke(list: ArrayList<Training>?) {
        // The list may be null; it is forwarded to the activity unchanged.
        AfterTrainingActivity.setTrainingTypeIds(activity, list)
    }
}
