/*
 * Deletes trainings together with their remote documents and local files, and loads a training's
 * stored location and stride files as coroutine results. Each loader wraps the callback-based
 * fetchFile in suspendCancellableCoroutine, passing its callback in a different argument slot with
 * nulls elsewhere, and resumes only while the caller is still active. Manual trainings return null
 * without any fetch. Unless includePaused is set, points inside a pause are dropped, and the
 * gait-adjusted loaders then apply the training's recorded gait changes.
 */
package training.map

import app.lannetro.TrainingRepository as TrainingFileStorage
import app.training2.TrainingFileLoader
import app.training.TrainingFileType
import com.google.firebase.firestore.FirebaseFirestore
import time.Clock
import horse.schvung.equilab.models.TrainingGaitChangeCalculator
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import kotlin.coroutines.resume
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import location.stride.LocationCustom
import training.LatLongPoint
import training.Training
import training.TrainingPause
import training.TrainingPoint
import java.io.File

class TrainingRepository {

    private val dataSource: TrainingFileLoader = TrainingFileLoader()

    /**
     * The Firestore deletes and the log write are started without being awaited, so the method
     * returns before they complete. Local files are removed and analytics are sent in the same
     * call.
     */
    fun deleteTraining(training: Training) {
        val trainingId = training.id
        val firestore = FirebaseFirestore.getInstance()
        val trainingDoc = firestore.collection("trainings").document(trainingId)
        trainingDoc.delete()

        // The calendar item is deleted under the user and under the horse, each only when that id
        // is set.
        training.calendarItem?.also { calendarItem ->
            training.user?.also {
                firestore.collection("users").document(it)
                    .collection("calendarItems").document(calendarItem).delete()
            }
            training.horse?.also {
                firestore.collection("horses").document(it)
                    .collection("calendarItems").document(calendarItem).delete()
            }
        }
        TrainingFileStorage().deleteTrainingFiles(trainingId)
        AnalyticsEvent.trainingDeleted.log()

        SegmentAnalyticsEvent.TrainingDeleted.trackEvent(
            mapOf(
                "training_id" to training.id,
                "training_date" to Clock.formatDate(training.date.toDate()),
                "duration" to training.total.time,
                "distance" to training.total.distance
            )
        )
        firestore.collection("logs").add(
            hashMapOf(
                "collection" to "trainings",
                "action" to "delete",
                "userId" to training.user,
                "duration" to training.total.time,
                "distance" to training.total.distance,
                "platform" to "android",
                "version" to 14637,
                "deletedByUser" to true
            )
        )
    }

    suspend fun loadLocations(training: Training, includePaused: Boolean = false): List<LatLongPoint>? {
        if (training.isManualTraining == true) return null
        return suspendCancellableCoroutine { cont ->
            dataSource.fetchFile(
                TrainingFileType.LocationFiltered, training.id, null, {
                    // Unlike the other loaders, a missing file gives null here rather than an
                    // empty list.
                    val filteredLocations = if (includePaused) it else it?.filter { location ->
                        !TrainingPause.isPausedMoment(location.timestamp, training)
                    }?.toList()
                    // A cancelled caller has already been resumed with cancellation, so the result
                    // is dropped.
                    if (cont.context.isActive) {
                        cont.resume(filteredLocations)
                    }
                }, null
            )
        }
    }

    suspend fun loadGaitAdjustedLocations(training: Training, includePaused: Boolean = false): List<LocationCustom>? {
        if (training.isManualTraining == true) return null
        return suspendCancellableCoroutine { cont ->
            dataSource.fetchFile(
                TrainingFileType.LocationFiltered,
                training.id,
                null,
                null,
                {
                    // Pause filtering uses the location's time field. A missing file becomes an
                    // empty list, so past the manual check the result is never null.
                    val filteredLocations = if (includePaused) (it ?: arrayListOf()) else it?.filter { location ->
                        !TrainingPause.isPausedMoment(location.time, training)
                    }?.toList() ?: arrayListOf()

                    // Both lists are passed as fresh mutable copies, so the calculator works on
                    // copies rather than on the training's own gait change list.
                    val result = TrainingGaitChangeCalculator().getGaitChangesAppliedLocations(
                        filteredLocations.toMutableList(), training.gaitChanges.toMutableList()
                    ).toList()
                    if (cont.context.isActive) {
                        cont.resume(result)
                    }
                })
        }
    }

    suspend fun loadGaitAdjustedStrides(training: Training, includePaused: Boolean = false): List<TrainingPoint>? {
        if (training.isManualTraining == true) return null
        return suspendCancellableCoroutine { cont ->
            dataSource.fetchFile(TrainingFileType.Steps, training.id, {
                // Strides are filtered by their timestamp. As in loadGaitAdjustedLocations, a
                // missing file becomes an empty list.
                val filteredStrides = if (includePaused) (it ?: arrayListOf()) else it?.filter { stride ->
                    !TrainingPause.isPausedMoment(stride.timestamp, training)
                }?.toList() ?: arrayListOf()

                val result = TrainingGaitChangeCalculator().getGaitChangesAppliedStrides(
                    filteredStrides.toMutableList(), training.gaitChanges.toMutableList()
                ).toList()
                if (cont.context.isActive) {
                    cont.resume(result)
                }
            }, null, null)
        }
    }

    /**
     * Resumes with whatever File, or null, fetchFile delivers for the given type and id.
     */
    suspend fun downloadFile(id: String, type: TrainingFileType): File? {
        return suspendCancellableCoroutine { cont ->
            dataSource.fetchFile(type, id, null, null, null) {
                if (cont.context.isActive) {
                    cont.resume(it)
                }
            }
        }
    }
}
