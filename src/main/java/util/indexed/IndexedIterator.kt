package util.indexed

/**
 * An [Iterator] which iterates over [IndexedValue]s
 *
 * @param T the type of elements contained in the iterator.
 * @param iterator the source iterator.
 *
 */
internal class IndexedIterator<out T>(private val iterator: Iterator<T>) : Iterator<IndexedValue<T>> {
    private var index = 0
    override fun hasNext(): Boolean = iterator.hasNext()
    override fun next(): IndexedValue<T> {
        // After Int.MAX_VALUE elements the index wraps to negative; this is rejected before the
        // source element is consumed.
        val current = index++
        if (current < 0) throwIndexOverflow()
        return IndexedValue(current, iterator.next())
    }
}
