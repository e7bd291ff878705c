package worker

/**
 * Receives the elements a buffer hands on in one batch.
 */
interface BatchHandler<T> {
    /**
     * This suspends, so the handler can do I/O for the whole batch before returning.
     */
    suspend fun handle(elements: List<T>)
}
