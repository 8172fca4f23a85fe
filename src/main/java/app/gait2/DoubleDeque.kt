package app.gait2

/**
 * History of doubles as returned by BufferFactory; which end first() and removeOldest() take
 * depends on the buffer's OverflowPolicy.
 */
interface DoubleDeque {
    val size: Int

    fun removeOldest(): Double

    fun add(v: Double)

    fun toDoubleArray(): DoubleArray

    fun average(): Double

    fun first(): Double

    fun last(): Double

    fun get(i: Int): Double
}
