/*
 * Callback that stores the received calendar id, possibly null, on the activity.
 */
package horse.schvung.equilab.duringTraining

class TextHandler(private val activity: AfterTrainingActivity) : (String?) -> Unit {
    override fun invoke(id: String?) {
        AfterTrainingActivity.setCalendarId(activity, id)
    }
}
