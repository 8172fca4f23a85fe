package sources

/**
 * Motion from the device's own sensors, as opposed to a replayed recording.
 */
class DeviceMotionSource
