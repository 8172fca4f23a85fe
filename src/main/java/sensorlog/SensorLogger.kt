package sensorlog

import app.lannetro.CrashReporter
import horse.schvung.equilab.network.App
import motion.MotionSensorType

/**
 * Records in the crash log which motion sensors the device has, so that reports of a training
 * show what its motion data could come from.
 */
class SensorLogger {
    fun start() {
        for (type in MotionSensorType.values()) {
            val sensors = type.getSensors(App.instance)
            CrashReporter.log("$type sensors: ${sensors.joinToString { it.name }}")
        }
    }
}
