/*
 * Exposes an array as a read-only Collection whose size, membership and iteration read the wrapped
 * array directly. isVarargs is only passed on in toArray.
 */
package collections

/**
 * Wrapper for an array providing a [kotlin.collections.Collection] implementation.
 */
class ArrayAsCollection<T>(internal val values: Array<out T>, val isVarargs: Boolean) : Collection<T> {

    override val size: Int get() = values.size
    override fun isEmpty(): Boolean = values.isEmpty()
    override fun contains(element: T): Boolean = values.contains(element)
    /**
     * An empty elements collection returns true.
     */
    override fun containsAll(elements: Collection<T>): Boolean = elements.all { contains(it) }
    override fun iterator(): Iterator<T> = values.iterator()
    public fun toArray(): Array<out Any?> = values.copyToArrayOfAny(isVarargs)
}
