/*
 * Supplies network-synchronized time through one process-wide instance. Construction launches a
 * coroutine on the IO dispatcher that keeps configuring the time client until the client reports
 * it is initialized, and then raises a flag. getCurrentDate reads that flag, so callers get null
 * until the background work has finished, and also get null whenever reading the clock fails.
 */
package app.time

import common.DispatcherProvider
import app.logging.FasterLogger
import app.ntp.TrueTimeClient
import app.sdk.ScopeManager
import java.util.Date
import sdk.shared.core.common.util.DateFormat
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TrueTimeNtpService(dispatcherProvider: DispatcherProvider) : NtpService {
    companion object {
        /**
         * Synchronized so that concurrent first calls build only one instance; once it exists, the
         * dispatcherProvider argument of later calls is ignored.
         */
        @Synchronized
        fun getOrCreate(
            dispatcherProvider: DispatcherProvider = ScopeManager.init().dispatcherProvider,
        ): TrueTimeNtpService = instance ?: TrueTimeNtpService(dispatcherProvider).also { instance = it }

        private var instance: TrueTimeNtpService? = null
    }

    private val dispatcher: CoroutineDispatcher = dispatcherProvider.io()
    /**
     * Set only after the retry loop ends, so readers see null until the client is ready.
     */
    private val initialized: AtomicBoolean = AtomicBoolean(false)
    /**
     * Ten seconds, that is 10_000 ms, waited after each failed attempt.
     */
    private val retryDelayMillis = TimeUnit.SECONDS.toMillis(10)

    init {
        // Keeps retrying the NTP initialization until the client reports it is initialized
        ScopeManager.init().scope.launch(dispatcher) {
            // Ends only when the client reports it is initialized; an attempt that throws waits
            // retryDelayMillis first, while one that returns without initializing loops again at
            // once.
            do {
                try {
                    TrueTimeClient.builder()
                        .withNtpHost("time.apple.com")
                        .withLoggingEnabled(false)
                        .withPort(123)
                        .withConnectionTimeout(5_000)
                        .withRootDispersionMax(500_000f)
                        .initialize()

                    FasterLogger.logInfo(
                        """
                        TrueTimeNtpService initialized | 
                        clock: ${DateFormat.formatter().format(TrueTimeClient.now())}
                    """.trimIndent()
                    )

                    dispatcher.cancel(CancellationException("NTP Time start complete"))
                } catch (e: Exception) {
                    FasterLogger.logError(
                        """
                        |Failed to initialize TrueTimeNtpService
                        |Retrying in $retryDelayMillis...
                    """.trimMargin(),
                        e
                    )
                    delay(retryDelayMillis)
                }
            } while (!TrueTimeClient.isInitialized())
            initialized.set(true)
        }
    }

    override fun getCurrentDate(): Date? =
        try {
            // Null before initialization; any exception from the clock is logged and also yields
            // null.
            if (initialized.get()) TrueTimeClient.now() else null
        } catch (e: Exception) {
            FasterLogger.logError("Failed to retrieve TrueTimeNtpService date", e)
            null
        }
}
