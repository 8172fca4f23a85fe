package collections

/**
 * Iterable that wraps each element of the iterator produced by [iteratorFactory] in an [IndexedValue],
 * counting the index from zero for every new iterator.
 */
public class IndexingIterable<out T>(private val iteratorFactory: () -> kotlin.collections.Iterator<T>) : Iterable<IndexedValue<T>> {
    /**
     * Each call wraps a fresh iterator, so separate iterations never share an index.
     */
    override fun iterator(): kotlin.collections.Iterator<IndexedValue<T>> = IndexedValueIterator(iteratorFactory())
}
