package collections

/**
 * An [Iterator] that wraps a value of type [T] with an [IndexedValue] implementation providing an index.
 */
public class IndexedValueIterator<out T>(private val iterator: Iterator<T>) : Iterator<IndexedValue<T>> {
    private var index = 0
    override fun hasNext(): Boolean = iterator.hasNext()
    override fun next(): IndexedValue<T> {
        // Post-increment gives the first element 0. The overflow check runs before the underlying
        // element is consumed.
        val current = index++
        // the counter wrapped around past Int.MAX_VALUE
        if (current < 0) throwIndexOverflow()
        return IndexedValue(current, iterator.next())
    }
}
