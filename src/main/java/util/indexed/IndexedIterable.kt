package util.indexed

/**
 * An [Iterable] type which iterates over [IndexedValue]s
 *
 * @param T the type of elements contained in the iterable.
 * @param iteratorFactory the factory of [Iterator]s for the source iterable.
 *
 */
internal class IndexedIterable<out T>(private val iteratorFactory: () -> Iterator<T>) : Iterable<IndexedValue<T>> {
    /**
     * Each call builds a fresh source iterator, so the iterable can be traversed repeatedly.
     */
    override fun iterator(): Iterator<IndexedValue<T>> = IndexedIterator(iteratorFactory())
}
