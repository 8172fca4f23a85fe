package tracking

/**
 * Tells its listeners to refresh what they show from the recorded sensor data.
 */
object SensorCache {
    val listeners = mutableListOf<() -> Unit>()

    fun refresh() {
        listeners.forEach { it() }
    }
}
