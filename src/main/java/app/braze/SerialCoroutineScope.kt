/*
 * Provides one process-wide scope whose coroutines are dispatched on a single background thread,
 * so they never run in parallel but can interleave at suspension points. A SupervisorJob keeps one
 * failing child from cancelling the others, and the shared handler logs each uncaught failure and
 * passes it to the current error listener.
 */
package app.braze

import com.braze.support.BrazeLogger
import com.braze.support.BrazeLogger.brazelog

import java.util.concurrent.Executors

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren

/**
 * CoroutineScope that runs its work serially on a single-threaded dispatcher.
 */
object SerialCoroutineScope : CoroutineScope {
    private val scope: CoroutineContext

    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    private var errorListener: EventPublisher? = null

    private val exceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            try {
                SerialCoroutineScope.brazelog(BrazeLogger.Priority.E, throwable) {
                    "Child job of SerialCoroutineScope got exception: $throwable"
                }
                errorListener?.publish(throwable, Throwable::class.java)
            } catch (innerException: Exception) {
                // Silently suppressing all exceptions here
            }
        }

    fun cancelChildren() {
        brazelog(BrazeLogger.Priority.I) { "Cancelling children of SerialCoroutineScope" }
        // Cancels running children only; the SupervisorJob stays active, so new coroutines can
        // still launch afterwards.
        coroutineContext.cancelChildren()
    }

    fun setErrorListener(errorListener: EventPublisher?) {
        this.errorListener = errorListener
    }

    fun getErrorListener(): EventPublisher? = errorListener

    /**
     * Runs after the property initializers above, so dispatcher and exceptionHandler are already
     * set when combined.
     */
    init {
        scope = dispatcher + exceptionHandler + SupervisorJob()
    }

    override val coroutineContext: CoroutineContext
        get() = scope
}
