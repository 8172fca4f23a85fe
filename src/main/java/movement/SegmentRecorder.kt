package movement

import location.stride.LocationCustom
import location.stride.MotionSample
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * Detects when the rider stops moving. Motion is judged in segments of segmentSizeSeconds: a
 * segment without a motion value above MOTION_THRESHOLD reports no movement, and the first
 * movement after that reports that movement resumed. With makeMovementKeepingAwake a location
 * fix faster than SPEED_THRESHOLD also counts as movement.
 */
class SegmentRecorder(
    private val makeMovementKeepingAwake: Boolean = true,
    private val segmentSizeSeconds: Int = 60
) {
    interface MovementListener {
        fun onNoMovement(stoppedMovingAt: Date)
        fun onMovementResumed(resumedMovingAt: Date)
    }

    private val listeners = CopyOnWriteArrayList<MovementListener>()
    private var segmentTime = 0.0
    private var movedInSegment = false
    private var moving = true
    private var lastMovementAt = Date()

    fun addListener(listener: MovementListener) {
        listeners.add(listener)
    }

    /**
     * deltaTime is the time in seconds since the previous sample.
     */
    @Synchronized
    fun onMotionSample(deltaTime: Double, sample: MotionSample) {
        if (abs(sample.value) > MOTION_THRESHOLD) {
            movementSeen()
        }
        segmentTime += deltaTime
        if (segmentTime >= segmentSizeSeconds) {
            if (!movedInSegment && moving) {
                moving = false
                listeners.forEach { it.onNoMovement(lastMovementAt) }
            }
            segmentTime = 0.0
            movedInSegment = false
        }
    }

    @Synchronized
    fun onLocation(location: LocationCustom) {
        if (makeMovementKeepingAwake && (location.speed ?: 0f) > SPEED_THRESHOLD) {
            movementSeen()
        }
    }

    private fun movementSeen() {
        movedInSegment = true
        lastMovementAt = Date()
        if (!moving) {
            moving = true
            listeners.forEach { it.onMovementResumed(lastMovementAt) }
        }
    }

    companion object {
        const val MOTION_THRESHOLD = 0.5f
        const val SPEED_THRESHOLD = 0.5f
    }
}
