/*
 * Turns gait classifications and filtered locations into a training session while keeping the step
 * and location CSV logs in step with it. save adds training points first and then locations,
 * because each location is logged with a gait looked up from the points just added. The finished
 * session is then stored in the manager's state. When resetArray is true, the point list is
 * rebuilt from the tracker's recent classifications and both writers rotate their files. Otherwise
 * only newly drained classifications are appended.
 */
package app.training3

import app.gait.GaitTracker
import app.training.log.LocationCsvWriter
import app.training.log.StepCsvWriter
import app.training2.TrainingManager
import elrelio.Gait
import horse.schvung.equilab.models.enums.GPSQuality
import location.stride.LocationCustom
import training.TrainingPoint
import training.TrainingSession
import matching.PointMatcher

class DetailedTrainingBuilder(
    val writer: StepCsvWriter,
    val stepCreation: GaitTracker,
    val locationFilter: PointMatcher,
    val listener: LocationCsvWriter?
) {

    /**
     * Holds this builder's monitor, so two saves cannot interleave their point appends and file
     * rotations on the same writers.
     */
    @Synchronized
    fun save(
        detailedTraining: TrainingSession,
        resetArray: Boolean
    ): TrainingSession {

        // Must run before applyLocations, which reads training_points to work out the gait for
        // each location time.
        addTrainingPoints(detailedTraining, resetArray)

        applyLocations(detailedTraining, resetArray)

        TrainingManager.instance.state?.apply {
            detailTrainingTemp = detailedTraining
        }

        return detailedTraining
    }

    internal fun applyLocations(detailedTraining: TrainingSession, resetArray: Boolean) {
        // Stored as the ordinal of the quality enum derived from the filter's accuracy.
        detailedTraining.gps_quality = GPSQuality.fromAccuracy(locationFilter.accuracy()).ordinal

        val processedList = locationFilter.processedLocations()

        // Snapshot of every location the filter holds, processed or not, copied into a new list
        // before it is iterated.
        val oldList = ArrayList<LocationCustom>()
        oldList.addAll(locationFilter.allLocations())

        val gaitByTime = gaitByLocation(oldList, detailedTraining.training_points)

        TrainingManager.instance.state?.apply {
            this.gaitList = gaitByTime
        }

        processedList.forEach {
            detailedTraining.addLatlongWithLocCustom(it)
            // The map lookup yields null when a processed location's time is not among the
            // snapshot's times.
            listener?.recordLocation(it, gaitByTime[it.time])

        }

        // On reset the rotated file is rewritten with every held location, not only the processed
        // ones.
        if (resetArray) {
            listener?.rotateFile()
            oldList.forEach {
                listener?.recordLocation(it, gaitByTime[it.time])

            }
        }
    }

    internal fun addTrainingPoints(detailedTraining: TrainingSession, resetArray: Boolean) {
        // A reset rotates the step file and takes the tracker's full recent list; otherwise only
        // classifications not yet drained are taken.
        val processedStepList = if (resetArray) {
            writer.rotateFile()
            stepCreation.refreshRecent()
            stepCreation.copyRecent()
        } else {
            stepCreation.drainNewClassifications()
        }

        if (resetArray) {
            // Clears old points so the full recent list does not duplicate them.
            detailedTraining.training_points = ArrayList()
        }


        processedStepList.forEach {
            val tmpPoint = TrainingPoint()
            tmpPoint.gait = it.gait
            // The timestamp is the step's end, so the step's start is timestamp minus duration,
            // which stride estimation relies on.
            tmpPoint.timestamp = it.endtime
            tmpPoint.duration = it.steptime
            tmpPoint.speed = it.speed
            detailedTraining.training_points.add(tmpPoint)
            writer.recordStep(tmpPoint)
        }
    }


    // Maps each location time to the most frequent gait among the points recorded before it
    internal fun gaitByLocation(
        locations: List<LocationCustom>,
        points: List<TrainingPoint>
    ): Map<Double, Gait> {
        // The index is shared across locations, so each point is counted once, for the first
        // location after it; both lists are expected in ascending time. Example: walk points at 1
        // and 2 and a trot point at 3, with locations at 2.5 and 4, give walk and then trot.
        var currentIndex = 0
        val ansList = LinkedHashMap<Double, Gait>()
        locations.forEach {
            val gaitCount = LinkedHashMap<Gait, Int>()
            while (points.size > currentIndex && points[currentIndex].timestamp < it.time) {
                val key = Gait.fromIndex(points[currentIndex].gait)
                gaitCount[key] = (gaitCount[key] ?: 0) + 1
                currentIndex++
            }
            // A location with no new points gets UNKNOWN. On a tie the gait seen first wins, since
            // the map keeps insertion order and maxByOrNull returns the first maximum. A repeated
            // location time overwrites the earlier entry.
            ansList[it.time] =
                gaitCount.maxByOrNull { it.value }?.key ?: Gait.UNKNOWN
        }
        return ansList
    }

}
