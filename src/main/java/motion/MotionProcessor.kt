package motion

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import location.stride.MotionSample
import kotlin.math.sqrt

/**
 * Turns sensor events into motion samples, timestamped in seconds since boot. Gravity and
 * magnetic field events are only kept for the rotation of the next linear acceleration, so they
 * give no sample.
 */
class MotionProcessor {
    private var gravity: FloatArray? = null
    private var magneticField: FloatArray? = null
    private val rotation = FloatArray(9)

    fun process(type: MotionSensorType, event: SensorEvent): MotionSample? {
        val timestamp = event.timestamp / 1_000_000_000.0
        return when (type) {
            MotionSensorType.SumOfAccelerometerForce -> {
                if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return null
                val (x, y, z) = event.values
                MotionSample(timestamp, x, y, z, sqrt(x * x + y * y + z * z))
            }
            MotionSensorType.WorldCoordForce -> when (event.sensor.type) {
                Sensor.TYPE_GRAVITY -> {
                    gravity = event.values.clone()
                    null
                }
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    magneticField = event.values.clone()
                    null
                }
                Sensor.TYPE_LINEAR_ACCELERATION -> {
                    val g = gravity ?: return null
                    val m = magneticField ?: return null
                    if (!SensorManager.getRotationMatrix(rotation, null, g, m)) return null
                    val (ax, ay, az) = event.values
                    // Row-major rotation from device to world (east, north, up) coordinates.
                    val x = rotation[0] * ax + rotation[1] * ay + rotation[2] * az
                    val y = rotation[3] * ax + rotation[4] * ay + rotation[5] * az
                    val z = rotation[6] * ax + rotation[7] * ay + rotation[8] * az
                    MotionSample(timestamp, x, y, z, z)
                }
                else -> null
            }
        }
    }
}
