/*
 * Writes the running training's live state into one Firestore document per training, merging so
 * that each call changes only its own fields plus userId and updatedAt. The document id is
 * TrainingManager's current training id; with none, every write is skipped. sendLocation and the
 * status setters write single fields. uploadBatches reads the session store and uses two counters
 * on the training state to send only the locations added since its last batch. Failed writes are
 * reported as non-fatal.
 */
package horse.schvung.equilab.duringTraining

import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.training2.TrainingManager
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import horse.schvung.equilab.network.App
import location.stride.LocationCustom
import java.util.Date

/**
 * Shares the running training with the rider's safety contacts through the Firestore document
 * liveTracking/{trainingId}: its state fields, and the kept locations in numbered batches under
 * "batches".
 */
object LiveTrackingUtilFS {
    /**
     * Seconds between two location batches.
     */
    private const val BATCH_INTERVAL = 10.0

    /**
     * A null here makes update and uploadBatches write nothing.
     */
    private fun document(): DocumentReference? {
        val trainingId = TrainingManager.getTrainingId() ?: return null
        return FirebaseFirestore.getInstance().collection("liveTracking").document(trainingId)
    }

    private fun update(fields: Map<String, Any?>) {
        // Merging keeps fields from other calls; setPaused does not erase lastLocation. Later map
        // keys win, so userId and updatedAt replace any caller value.
        document()?.set(fields + ("userId" to AppUtils.currentUserId) + ("updatedAt" to Date()), SetOptions.merge())
            ?.addOnFailureListener { CrashReporter.recordNonFatal(Throwable("Live tracking update failed", it)) }
    }

    private fun toMap(location: LocationCustom): Map<String, Any?> {
        return mapOf(
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "speed" to location.speed,
            "accuracy" to location.accuracy,
            "time" to location.time
        )
    }

    fun sendLocation(location: LocationCustom) {
        update(mapOf("lastLocation" to toMap(location)))
    }

    /**
     * Sends the locations kept since the last batch, at most once every BATCH_INTERVAL seconds of
     * training time.
     */
    @Synchronized
    fun uploadBatches() {
        // Runs under the object's lock, so two callers cannot read the same counters and send one
        // batch twice.
        val state = TrainingManager.state ?: return
        val locations = App.instance.getSessionStore()?.allLocations() ?: return
        // With 25 stored and 20 sent, rows 20 to 24 remain.
        val newLocations = locations.drop(state.lastSentLiveLocationCount)
        val last = newLocations.lastOrNull() ?: return
        // If the last batch ended at 100.0 and the newest row is at 108.5, 8.5 is below 10 and the
        // rows wait for a later call.
        if (last.time - state.lastSentLiveLocationTime < BATCH_INTERVAL) return
        // The batch id is the count sent before it, so "20" holds rows from index 20.
        document()?.collection("batches")?.document(state.lastSentLiveLocationCount.toString())
            ?.set(mapOf("locations" to newLocations.map { toMap(it) }))
            ?.addOnFailureListener { CrashReporter.recordNonFatal(Throwable("Live tracking batch failed", it)) }
        update(mapOf("lastLocation" to toMap(last)))
        // The counters advance once the writes are issued; the write results do not change them.
        state.lastSentLiveLocationCount = locations.size
        state.lastSentLiveLocationTime = last.time
    }

    /**
     * setPaused() pauses; resuming needs setPaused(false).
     */
    fun setPaused(paused: Boolean = true) {
        update(mapOf("isPaused" to paused))
    }

    fun setMoving(moving: Boolean) {
        update(mapOf("isMoving" to moving))
    }

    fun setStoppedMoving(stopped: Boolean) {
        // Writes isMoving as the inverse, so true means not moving.
        setMoving(!stopped)
    }

    fun reportStopped(stoppedAt: Date) {
        // Unlike setStoppedMoving, this also records when movement stopped.
        update(mapOf("isMoving" to false, "stoppedMovingAt" to stoppedAt))
    }

    fun finishLiveTracking() {
        update(mapOf("isFinished" to true, "finishedAt" to Date()))
    }
}
