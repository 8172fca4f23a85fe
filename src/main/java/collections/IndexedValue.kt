package collections

/**
 * Data class representing the value of an element along with its index.
 */
data class IndexedValue<out T>(val index: Int, val value: T)
