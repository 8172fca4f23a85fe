package tracking

/**
 * Passes the elapsed training time, in minutes and seconds, on to its listeners.
 */
object SplitTracker {
    val listeners = mutableListOf<(minutes: Int, seconds: Int) -> Unit>()

    fun updateTime(minutes: Int, seconds: Int) {
        listeners.forEach { it(minutes, seconds) }
    }
}
