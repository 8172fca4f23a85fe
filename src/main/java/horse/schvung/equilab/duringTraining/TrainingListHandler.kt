/*
 * Callback that stores the received list of training type ids, possibly null, on the activity.
 */
package horse.schvung.equilab.duringTraining

class TrainingListHandler(private val activity: AfterTrainingActivity) : (ArrayList<String>?) -> Unit {
    override fun invoke(list: ArrayList<String>?) {
        AfterTrainingActivity.setTrainingTypeIds(activity, list)
    }
}
