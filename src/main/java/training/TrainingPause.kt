package training

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.Exclude
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("horse.schvung.shared_library.models.TrainingPause")
data class TrainingPause(
    var startedAt: Double? = null,
    var endedAt: Double? = null
) {
    /**
     * Length in seconds as end minus start, or 0.0 when either bound is unset.
     */
    @Exclude
    fun duration(): Double {
        return startedAt?.let { s ->
            endedAt?.let { e ->
                e - s
            }
        } ?: 0.0
    }

    companion object {
        /**
         * Return groups of points divided by any of the pauses defined in the training
         * @param training
         * @param points A collection of points (has to be generic)
         * @param pointToTime A function mapping a point to a time expressed in seconds (relative to the training start)
         * @return A list of grouped points (one list for every non-interrupted set of points)
         */
        fun<P> groupPointsDividedByPauses(training: Training, points: List<P>, pointToTime: (P) -> Double): List<List<P>> {
            // One group is opened up front, so the result is never empty: no points gives a single
            // empty list.
            val outData = mutableListOf<MutableList<P>>()
            outData.add(mutableListOf())
            for((index, point) in points.withIndex()) {
                val time = pointToTime(point)
                // If the point time is not during a pause, add it to the current list
                if(!isPausedMoment(time, training)) {
                    outData.last().add(point)
                } else {
                    // If the next point is not in a pause, create a new list and set it as the current list
                    points.getOrNull(index + 1)?.let {
                        // Paused points are dropped. A run of paused points opens one new group,
                        // and only if the point right after it is outside a pause. For example,
                        // times 1, 2, 3, 4 with 3 paused give [[1, 2], [4]].
                        if(!isPausedMoment(pointToTime(it), training)) {
                            outData.add(mutableListOf())
                        }
                    }
                }
            }
            return outData
        }

        /**
         * Whether a time in seconds since the training start lies strictly inside one of the training's pauses
         */
        fun isPausedMoment(time: Double, training: Training): Boolean {
            try {
                val pauses = training.pauses ?: return false
                for(pause in pauses) {
                    // A pause missing either bound is ignored.
                    val start = pause.startedAt ?: continue
                    val end = pause.endedAt ?: continue
                    // Pause bounds are absolute seconds. Subtracting the training date
                    // (milliseconds / 1000) makes them comparable with times relative to the
                    // training start.
                    val trainingStartSeconds = training.date.toDate().time / 1000.0
                    val startAfterTrainingDate = start - trainingStartSeconds
                    val endAfterTrainingDate = end - trainingStartSeconds
                    // Pauses that do not start after the training date are ignored, and both
                    // bounds are exclusive. For example, with a training at 1000 s and a pause
                    // from 1010 to 1020, only times strictly between 10 and 20 count as paused.
                    if(startAfterTrainingDate > 0 && endAfterTrainingDate > 0 &&
                        startAfterTrainingDate < time && time < endAfterTrainingDate) {
                        return true
                    }
                }
                return false
            }
            catch (npe: NullPointerException) {
                // A null hit while reading the training is logged and treated as not paused, so
                // grouping can continue.
                val crashlytics = FirebaseCrashlytics.getInstance()
                npe.message?.let {
                    crashlytics.log(it)
                }
                crashlytics.recordException(Throwable("Something went wrong when checking for a pause", npe))
                return false
            }
        }
    }
}
