/*
 * Builds the shared coroutine scope once and keeps the dispatcher provider used for it. Later init
 * calls return the existing setup unchanged, so the first call's arguments win. By default,
 * uncaught exceptions are passed to FasterLogger.logError.
 */
package app.sdk

import common.DefaultDispatcherProvider
import common.DispatcherProvider
import app.logging.FasterLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

object ScopeManager {
    /**
     * Both lateinit properties throw if read before init has run.
     */
    lateinit var scope: CoroutineScope
    lateinit var dispatcherProvider: DispatcherProvider

    /**
     * The lock makes concurrent first calls build only one scope.
     */
    @Synchronized
    fun init(
        dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider(),
        exceptionHandler: CoroutineExceptionHandler = object :
            AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                FasterLogger.logError(
                    """
                |
                |Uncaught exception in Faster CoroutineScope: 
                |Context: $context """.trimMargin(),
                    exception,
                )
            }
        }
    ): ScopeManager {
        // Any later call returns early here and ignores its arguments.
        if (::scope.isInitialized) return this

        // With a supervisor job, one failing child coroutine does not cancel the other children.
        val job = SupervisorJob()
        scope = CoroutineScope(job + dispatcherProvider.defaultDispatcher() + exceptionHandler)
        this.dispatcherProvider = dispatcherProvider

        return this
    }
}
