/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees and passes it to
 * HeadingTracker.
 */
package app.motion

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import app.sensing.HeadingTracker

class OrientationListener {
    fun handleSensorEvent(sensorEvent: SensorEvent) {
        when (sensorEvent.sensor.type) {

            Sensor.TYPE_ACCELEROMETER -> accelerometerValues = sensorEvent.values
            Sensor.TYPE_MAGNETIC_FIELD -> magnetometerValues = sensorEvent.values
        }


        // No heading until both sensors have reported; getRotationMatrix returns false when it
        // cannot build a matrix, and the event is then dropped.
        if (accelerometerValues != null && magnetometerValues != null) {
            val R = FloatArray(9)
            val I = FloatArray(9)
            if (SensorManager.getRotationMatrix(R, I, accelerometerValues!!, magnetometerValues!!)) {
                val orientation = FloatArray(3)
                SensorManager.getOrientation(R, orientation)
                // Radians to degrees in [0, 360): -90° becomes 270.
                val azimuth = (Math.toDegrees(orientation[0].toDouble()) + 360) % 360

                HeadingTracker.instance.updateHeading(azimuth)
            }
        }

    }

    private var accelerometerValues: FloatArray? = null
    private var magnetometerValues: FloatArray? = null
}
