/*
 * Fills a summary Training from a detailed session, and on the way refines the active horse's
 * per-gait stride length. fillTraining chooses a total time, then updates the horse's stride
 * estimates and writes them to Firestore. It then runs TrainingSummarizer with energy inputs,
 * reports any summarizer issues and stamps the user, feed post and detailed-training ids. Stride
 * estimation pairs consecutive accurate locations and takes the training points lying wholly
 * between them through takePointsInRange. updateStrideEstimations then merges the result into the
 * horse's stored per-stride means.
 */
package app.training3

import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.MockSettings
import app.horse.HorseEnergyModel
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import elrelio.Gait
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.enums.HorseCategory
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.DataCache
import java.util.Calendar
import java.util.Date
import training.StrideEstimate
import training.Training
import training.TrainingPoint
import training.TrainingSession
import training.summary.TrainingSummarizer

class TrainingCreator {

    var tag: String = "TrainingCreator"


    fun fillTraining(detailedTraining: TrainingSession, training: Training): Training {


        val total = training.date
        var totalTimesum = 0.0
        // When the stored total is under one or the mock test training is on, the total is the sum
        // of point durations. Example: durations 0.5 and 0.7 give 1.2.
        if ((training.total.time.toDouble() < 1 ) || MockSettings.instance.useTestTraining) {
            detailedTraining.training_points.forEach {
                totalTimesum += it.duration
            }
        } else {
            totalTimesum = training.total.time.toDouble()
        }

        val horse = ActiveHorseHandler.getActiveHorse()

        // Without an active horse, no stride update is made and the summarizer gets null
        // estimations.
        val trainingSummarizer = if (horse?.id != null) {
            // Must run first, because the Firestore write and the summarizer both read the horse's
            // estimations after this call changes them.
            updateStrideEstimations(detailedTraining, horse)

            // Merges only the strideEstimations field. The write runs asynchronously, and only a
            // failure is acted on.
            AppUtils.firestore.document("horses/${horse.id}")
                .set(mapOf("strideEstimations" to horse.strideEstimations), SetOptions.merge())
                .addOnFailureListener { reportStrideError(it) }

            TrainingSummarizer(
                detailedTraining.nonNanLatlongs,
                detailedTraining.training_points, totalTimesum, horse.strideEstimations
            )
        } else {
            TrainingSummarizer(
                detailedTraining.nonNanLatlongs, detailedTraining.training_points, totalTimesum,
                null
            )
        }


        val userData = DataCache.instance.userData
        // The energy model is null when there is no active horse, and the user's weight may also
        // be null.
        val trainingExtra = TrainingSummarizer.EnergyValues(
            horse?.let {
                HorseEnergyModel(
                    it.weight,
                    userData?.weight,
                    it.toolWeight,
                    it.category != HorseCategory.Thoroughbred.getId(),
                    it.type == 2,
                    it.ageInMonths
                )
            },
            userData?.weight
        )
        val issues = mutableListOf<TrainingSummarizer.SummarizerError>()
        // The summarizer writes into training and appends problems to issues. Each issue is
        // reported as a non-fatal, with a caller entry added to its extra map when one exists.
        trainingSummarizer.summarize(training, trainingExtra, issues)
        if (issues.isNotEmpty()) {
            for (issue in issues) {
                CrashReporter.recordNonFatal(
                    Throwable(issue.message),
                    issue.extra?.plus("caller" to "TrainingCreator")
                )
            }
        }


        // Throws when no user id is set, so fillTraining requires a signed-in user.
        val userId = AppUtils.currentUserId!!
        training.user = userId

        // A future date is only reported and is left unchanged.
        if (training.date > Timestamp.now()) {
            CrashReporter.recordNonFatal(
                Throwable("Training date in future"),
                mapOf(
                    "date" to training.date,
                    "Current date from calendar" to Date(Calendar.getInstance().timeInMillis)
                )
            )
        }
        if (AppUtils.currentUserId != null) {
            // document() creates a fresh document reference to take its generated id; nothing is
            // written here.
            training.feedPost =
                FirebaseFirestore.getInstance().collection("users")
                    .document(AppUtils.currentUserId!!).collection("posts").document().id
        }
        if (detailedTraining.id != null)
            training.detailedTrainingId = detailedTraining.id
        // A session without an id is treated as a manual training.
        training.isManualTraining = (detailedTraining.id == null)
        return training
    }


    /**
     * The result is keyed by gait name and holds the summed distance and the stride count for each
     * gait; length divided by count gives the mean stride. A session with no locations gives an
     * empty map.
     */
    fun estimateStrides(detailedTraining: TrainingSession): Map<String, StrideEstimate> {
        val horseLocations = detailedTraining.nonNanLatlongs

        if (horseLocations.isEmpty()) {
            return mutableMapOf()
        }

        var lastPoint = horseLocations.removeAt(0)
        val strideEstimations = mutableMapOf<String, StrideEstimate>()

        val gaits = detailedTraining.training_points.toMutableList()

        horseLocations.toList().forEach { point ->
            if (point.location.accuracy > 10 || lastPoint.location.accuracy > 10) {
                lastPoint = point
                return@forEach
            }


            // The point list is consumed as it goes: taken points and those already passed are
            // removed, so each call scans from where the last one stopped.
            takePointsInRange(gaits, lastPoint.timestamp, point.timestamp).let {
                if (it.isNotEmpty()) {
                    // This is the first point's gait; the pair counts only if every point in it
                    // shares that gait.
                    val mostFrequentGait = it.first().gait
                    val consistentGait = it.all { it.gait == mostFrequentGait }
                    val mostFrequentGaitString = Gait.fromIndex(mostFrequentGait).toString()

                    if (consistentGait) {
                        val startTime = it.first().timestamp - it.first().duration
                        // Share of the interval between the two locations covered by the strides
                        val gaitRatio = (it.last().timestamp - startTime) /
                                (point.timestamp - lastPoint.timestamp)
                        // Example: locations at times 10 and 20 that are 20 m apart, and three
                        // points whose first starts at 11 and last ends at 19, give a ratio of
                        // 0.8. That adds 16 m and three strides to the gait.
                        strideEstimations[mostFrequentGaitString] = StrideEstimate(
                            (strideEstimations[mostFrequentGaitString]?.strideLength
                                ?: 0.0) + point.location.distanceTo(
                                lastPoint.location
                            ) * gaitRatio,
                            (strideEstimations[mostFrequentGaitString]?.strideCount
                                ?: 0) + it.size
                        )
                    }
                }
            }
            lastPoint = point
        }

        return strideEstimations
    }

    // Returns the points lying inside [start, end]; taken and older points are removed from list
    fun takePointsInRange(
        list: MutableList<TrainingPoint>,
        start: Double,
        end: Double
    ): MutableList<TrainingPoint> {
        val smallerList = mutableListOf<TrainingPoint>()
        // Iterates a copy so points can be removed from list. The scan stops at the first point
        // starting after end, so list must be time-ordered. A point straddling start or end is
        // neither taken nor removed.
        for (point in list.toList()) {
            val endTime = point.timestamp
            val startTime = point.timestamp - point.duration
            if (startTime > end) {
                break
            }
            if (startTime >= start && endTime <= end) {
                smallerList.add(point)
                list.remove(point)
            } else if (endTime < start) {
                list.remove(point)
            }
        }
        return smallerList
    }

    /**
     * The horse stores a mean length per stride, and the estimate holds summed length. The merge
     * is a count-weighted mean. Example: a stored count of 100 at 1.5 plus an estimate of 32 m
     * over 20 strides (mean 1.6) gives (150 + 32) / 120 ≈ 1.517 at count 120.
     */
    fun updateStrideEstimations(detailedTraining: TrainingSession, horse: Horse) {
        val estimate = estimateStrides(detailedTraining)
        val walkEstimate = estimate[Gait.WALK.toString()];
        "Stride estimation is: $walkEstimate"
        // Only these four gaits are merged; any other key in the estimate is ignored.
        for (gaitName in arrayOf(
            Gait.WALK.toString(),
            Gait.TROT.toString(),
            Gait.CANTER.toString(),
            Gait.TOLT.toString()
        )) {
            val estimationCount = estimate[gaitName]?.strideCount
            val strideLength = estimate[gaitName]?.strideLength
            // Only gaits with at least one stride and a mean per-stride length under 10 are merged.
            if (estimationCount != null && estimationCount > 0 && strideLength != null && strideLength / estimationCount < 10) {
                val updatedEstimation = StrideEstimate(
                    ((horse.strideEstimations?.get(gaitName)?.strideCount ?: 0) *
                            (horse.strideEstimations?.get(gaitName)?.strideLength ?: 0.0) +
                            estimationCount *
                            (strideLength / estimationCount)) /
                            ((horse.strideEstimations?.get(gaitName)?.strideCount ?: 0) + estimationCount),
                    estimationCount + (horse.strideEstimations?.get(gaitName)?.strideCount ?: 0)
                )
                horse.strideEstimations =
                    horse.strideEstimations?.apply { put(gaitName, updatedEstimation) } ?: hashMapOf(
                        gaitName to updatedEstimation
                    )
            }
        }
    }

    companion object {

        /**
         * Only the failure's message is included in the reported throwable.
         */
        fun reportStrideError(error: Exception) {
            CrashReporter.recordNonFatal(Throwable("Could not set strideEstimations for horse. Reason: ${error.localizedMessage}"))
        }
    }

}
