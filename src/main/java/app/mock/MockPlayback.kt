/*
 * Replays recorded motion and location samples read from asset files, either in real time through
 * java.util.Timer or all at once through replay. loadData must run first, because scheduling
 * indexes straight into the loaded lists. Each start call creates a fresh Timer, resets its index
 * and schedules one task. Each task emits one sample, advances the index and schedules the next,
 * so every chain runs forever until stop. The indices, offsets and task fields are shared between
 * the timer threads and callers, so they are touched under a lock on this object.
 */
package app.mock

import android.location.Location
import app.sensorlog.LocationParser
import org.joda.time.DateTime
import horse.schvung.equilab.network.App
import location.stride.MotionSample
import tracking.TimestampedLocation
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max

object MockPlayback {
    data class MockData(
        val motion: ArrayList<Float> = ArrayList(),
        val time: ArrayList<Float> = ArrayList(),
        val loc: ArrayList<Location> = ArrayList())

    var TAG = "LoadMockData"

    var mockData = MockData()

    /**
     * Milliseconds added each time the data wraps around, so emitted timestamps keep rising across
     * loops.
     */
    var locationTimeOffset = 0L
    var locationIndex = 0
    /**
     * Reference time for scheduling; only replay reassigns it, and Timer runs tasks whose date has
     * already passed at once.
     */
    var locationStart = DateTime.now()
    var locationTimer = Timer()

    var motionTimeOffset = 0L
    var motionIndex = 0
    var motionStart = DateTime.now()
    var motionTimer = Timer()

    // The task that the live playback chain last scheduled; older chains stop when they see another.
    private var motionTask: TimerTask? = null
    private var locationTask: TimerTask? = null

    fun loadData(filenameVelocity: String, filenameMotion: String) {
        mockData = MockData()
        loadLocations(filenameVelocity)
        loadMotions(filenameMotion)
    }

    fun startMotionUpdates(motionUpdate: (MotionSample) -> Unit) {
        synchronized(this) {
            motionTimer = Timer()
            motionIndex = 0
            scheduleMotion(motionUpdate)
        }
    }

    fun startLocationUpdates(locationUpdate: (TimestampedLocation) -> Unit) {
        synchronized(this) {
            locationTimer = Timer()
            locationIndex = 0
            scheduleLocation(locationUpdate)
        }
    }

    // Feeds the loaded data to the callbacks at once, `replays` times in a row
    fun replay(
        replays: Int,
        motionUpdate: (MotionSample) -> Unit,
        locationUpdate: (TimestampedLocation) -> Unit,
        completed: (Long) -> Unit
    ) {
        // clear our saved offsets
        motionTimeOffset = 0L
        locationTimeOffset = 0L

        motionStart = DateTime.now()
        locationStart = DateTime.now()

        for (i in 0 until replays) {
            // These locals shadow the fields, so a replay leaves the timer-driven indices
            // untouched.
            var locationIndex = 0
            for (motionIndex in 0 until mockData.motion.size) {
                motionUpdate(
                    MotionSample(
                        (motionTimeOffset + mockData.time[motionIndex]) / 1000.0,
                        0.0f,
                        0.0f,
                        0.0f,
                        mockData.motion[motionIndex]
                    )
                )

                if (motionIndex % 1000 == 0 && mockData.loc.size > locationIndex) {
                    val motionTiming = "Timing Motion ${mockData.time[motionIndex]}"
                    val locationTiming = "Timing Location ${mockData.loc[locationIndex].time}"
                }
                // Send a location once the motion data has reached its timestamp
                if (mockData.loc.size > locationIndex &&
                    mockData.loc[locationIndex].time <= mockData.time[motionIndex]
                ) {
                    locationUpdate(
                        TimestampedLocation(
                            (locationTimeOffset + mockData.loc[locationIndex].time) / 1000.0,
                            mockData.loc[locationIndex]
                        )
                    )
                    locationIndex += 1
                }
            }

            // Each pass shifts the next pass by the last timestamp, which needs at least one
            // location and one motion sample. With the example above, two replays give offsets of
            // 1600 and 2000, and completed receives 2000.
            locationTimeOffset += mockData.loc[mockData.loc.size - 1].time
            motionTimeOffset += mockData.time[mockData.time.size - 1].toLong()
        }

        completed(max(locationTimeOffset, motionTimeOffset))
    }

    fun loadLocations(filename: String) {
        // Read location data from the asset
        val lines = App.getContext().assets.open(filename).bufferedReader().readLines()
        for (record in LocationParser().parseLocations(lines)) {
            val location = Location("")
            // Seconds become milliseconds, with the fraction truncated: 1.25 s gives a time of
            // 1250.
            location.time = (record.secondsSinceStart.toDouble() * 1000).toLong()
            location.latitude = record.latitude
            location.longitude = record.longitude
            location.accuracy = record.accuracy
            location.altitude = record.altitude
            location.speed = record.speed
            mockData.loc.add(location)
        }
    }

    fun loadMotions(filename: String) {
        val lines = App.getContext().assets.open(filename).bufferedReader().readLines()
        for (record in LocationParser().parseMotion(lines)) {
            mockData.time.add(record.secondsSinceStart.toFloat() * 1000)
            mockData.motion.add(record.value.toFloat())
        }
    }

    fun scheduleLocation(locationUpdate: (TimestampedLocation) -> Unit) {
        // Fires at locationStart plus the sample time plus the loop offset, for example 800 + 1600
        // = 2400 ms after the start. Storing the task marks it as the live chain.
        locationTimer.schedule(LocationTask(locationUpdate).also { locationTask = it }, locationStart.plusMillis((mockData.loc[locationIndex].time + locationTimeOffset).toInt()).toDate())
    }

    class LocationTask(private val locationUpdate: (TimestampedLocation) -> Unit) : TimerTask() {
        override fun run() {
            synchronized(MockPlayback) {
                // A task from an earlier start finds a newer task stored here and ends its chain
                // without emitting.
                if (locationTask !== this) return
                locationUpdate(
                    TimestampedLocation(
                        (locationTimeOffset + mockData.loc[locationIndex].time) / 1000.0,
                        mockData.loc[locationIndex]
                    )
                )
                locationIndex += 1
                if (mockData.loc.size <= locationIndex) {
                    // After the last sample, the offset grows by that sample's time and playback
                    // restarts at index 0. The first sample of the new loop therefore carries the
                    // same timestamp as the last sample of the old one when the data begins at 0.
                    locationTimeOffset += mockData.loc[locationIndex - 1].time
                    locationIndex = 0
                }
                scheduleLocation(locationUpdate)
            }
        }
    }

    fun scheduleMotion(motionUpdate: (MotionSample) -> Unit)
        = motionTimer.schedule(MotionTask(motionUpdate).also { motionTask = it }, motionStart.plusMillis((mockData.time[motionIndex].toLong() + motionTimeOffset).toInt()).toDate())

    class MotionTask(private val motionUpdate: (MotionSample) -> Unit) : TimerTask() {
        override fun run() {
            synchronized(MockPlayback) {
                if (motionTask !== this) return
                val sample = MotionSample(
                    (motionTimeOffset + mockData.time[motionIndex]) / 1000.0,
                    0.0f,
                    0.0f,
                    0.0f,
                    mockData.motion[motionIndex]
                )
                motionUpdate(sample)
                motionIndex += 1
                // Wraps the same way as locations: with times 0, 500, 1000 the offset becomes
                // 1000, and the next sample is emitted at 1.0 s again.
                if (mockData.time.size <= motionIndex) {
                    motionTimeOffset += mockData.time[motionIndex - 1].toLong()
                    motionIndex = 0
                }
                scheduleMotion(motionUpdate)
            }
        }
    }

    /**
     * A cancelled Timer accepts no new tasks, so restarting relies on the start methods creating
     * new Timers.
     */
    fun stop() {
        motionTimer.cancel()
        locationTimer.cancel()
    }
}
