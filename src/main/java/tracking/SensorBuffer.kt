package tracking

import android.hardware.SensorEventListener

/**
 * Listeners to the raw sensor events of a training; cleared when the sensor service ends.
 */
object SensorBuffer {
    val listeners = mutableListOf<SensorEventListener>()
}
