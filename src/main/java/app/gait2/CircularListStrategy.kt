package app.gait2

/**
 * How a CircularBuffer removes and indexes its elements, one implementation per OverflowPolicy.
 */
interface CircularListStrategy {
    fun remove(): Any?

    fun get(index: Int): Any?
}
