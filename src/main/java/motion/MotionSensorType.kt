package motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

/**
 * How motion samples are made. SumOfAccelerometerForce takes the length of the raw accelerometer
 * vector; WorldCoordForce turns linear acceleration into world coordinates with the gravity and
 * magnetic field readings and takes its vertical part.
 */
enum class MotionSensorType(private val sensorTypes: List<Int>) {
    SumOfAccelerometerForce(listOf(Sensor.TYPE_ACCELEROMETER)),
    WorldCoordForce(listOf(Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LINEAR_ACCELERATION));

    /**
     * The device's sensors of this type; a sensor the device lacks is left out.
     */
    fun getSensors(context: Context): List<Sensor> {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        return sensorTypes.mapNotNull { manager.getDefaultSensor(it) }
    }
}
