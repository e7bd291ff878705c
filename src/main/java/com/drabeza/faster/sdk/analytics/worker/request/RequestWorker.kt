/*
 * Runs a background coroutine loop that drains a persistent queue of HTTP requests, starting when
 * the app is in or returns to the foreground. Each pass, taken under a mutex, peeks the head row,
 * drops it if its time-to-live has passed, sends a copy stamped with local and NTP send times, and
 * removes the row once the response code counts as handled. A failed send or an unhandled code
 * ends the pass with FAILURE, so the loop waits out a growing back-off delay. The loop, the
 * back-off value and the mutex live on one instance, which getOrCreate shares process-wide.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import common.DispatcherProvider
import common.sanitize
import http.HttpClient
import java.time.Clock
import java.util.Date
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import app.logging.FasterLogger
import network.ConnectivityChecker
import app.time.NtpService
import analytics.queue.PersistentRequestQueue
import analytics.queue.RequestRow
import app.http.HttpResponse
import app.sdk.ScopeManager
import app.sdk.SdkConfig
import worker.WorkResult

internal class RequestWorker(
    private val fasterHttpClient: HttpClient,
    private val ntpService: NtpService,
    private val queue: PersistentRequestQueue,
    private val context: Context,
    private val lifecycleService: LifecycleService,
    private val scope: CoroutineScope = ScopeManager.init().scope,
    private val dispatcherProvider: DispatcherProvider = ScopeManager.init().dispatcherProvider,
    private val tag: Any? = null,
    private val clock: Clock = Clock.systemDefaultZone()
) : LifecycleObserver {
    private var job: Job? = null
    private val mutex = Mutex()
    /**
     * Starts at 10s, is reset to 10s after a successful pass, and doubles after each failed pass
     * up to a 300s cap: 10s, 20s, 40s, 80s, 160s, then 300s.
     */
    private var backOffMillis: Long = 10_000L

    init {
        FasterLogger.logInfo("Worker loaded: Request")
    }

    /**
     * Checks the foreground state first so that an app already in the foreground starts sending
     * right away, not only on the next ON_START.
     */
    fun start() {
        if (lifecycleService.isInForeground()) {
            startImmediate()
        }
        lifecycleService.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        startImmediate()
    }

    private fun startImmediate() {
        // The job is never cleared, so only the first call launches the loop and later calls from
        // start or ON_START do nothing.
        if (job != null) {
            return
        }

        job = scope.launch(dispatcherProvider.io()) {
            FasterLogger.logInfo("Worker started: Request")

            while (isActive) {
                if (ConnectivityChecker.isConnected(context)) {
                    // On FAILURE, exponentiallyBackOff first waits the current delay, then returns
                    // the doubled value for the next failure.
                    backOffMillis = when (sendAllRequestFromQueue()) {
                        WorkResult.SUCCESS -> 10_000L
                        WorkResult.FAILURE -> exponentiallyBackOff()
                    }
                } else {
                    // Going offline leaves the back-off value unchanged; the extra 1s delay below
                    // still follows every pass.
                    delay(45_000)
                }

                delay(1_000L)
            }
        }
    }

    suspend fun sendAllRequestFromQueue(): WorkResult {
        // The method is public, so callers other than the loop are serialized here; the finally
        // block releases the lock on every early return too.
        mutex.lock(tag)

        try {
            while (queue.size() > 0) {
                // A null peek retries the loop, which checks the size again.
                val requestRow: RequestRow = queue.peek() ?: continue
                val request = requestRow.request
                if (isExpired(request)) {
                    FasterLogger.logWarning("Request has expired: $request")
                    queue.remove(requestRow)
                    continue
                }
                FasterLogger.logDebug("Trying to send request: $request")
                // Any exception from the send returns FAILURE and leaves the row at the head, so
                // it is retried first on the next pass.
                runCatching {
                    sendRequest(request).also { logResponse(it) }
                }.onSuccess {
                    val isSuccess = completeSuccessfulRequests(it, requestRow)
                    if (!isSuccess) return WorkResult.FAILURE
                }.onFailure {
                    FasterLogger.logVerbose("Failed to send request: ${it.message}", it)
                    return WorkResult.FAILURE
                }
            }

            return WorkResult.SUCCESS
        } finally {
            mutex.unlock(tag)
        }
    }

    private suspend fun completeSuccessfulRequests(response: HttpResponse, requestRow: RequestRow): Boolean {
        // A 403, any 5xx, or a code below 200 or in the 300s returns false, so the row stays
        // queued; 200–299, 400–402 and 404–499 count as done.
        val isSuccess =
            response.code in successRange ||
                    response.code in retryableRange ||
                    response.code in notFoundRange
        if (!isSuccess) {
            return false
        }

        // The delegate sees the response before the row leaves the queue.
        requestRow.delegate?.handle(response)
        queue.remove(requestRow)
        return true
    }

    private suspend fun exponentiallyBackOff(): Long {
        delay(backOffMillis)

        return min((2.0 * backOffMillis).toLong(), 300_000L)
    }

    private fun isExpired(request: FasterRequest): Boolean {
        val createdAt = request.createdAt
        // Example: created at 1,000 ms with a 5,000 ms TTL, the row expires once the clock passes
        // 6,000 ms.
        return createdAt.time + request.priority.ttlInMillis < clock.millis()
    }

    /**
     * Only the copy gets the timestamps, so each attempt is stamped with its own send time.
     */
    private fun sendRequest(request: FasterRequest) =
        fasterHttpClient.execute(
            request.copy(
                body = request
                    .body
                    ?.let { addTimestamps(it) }
            ), SdkConfig.getOrCreate(context).eventsUrl ?: "https://api.events.example/"
        )

    /**
     * Keys in the added map replace same-named keys already in the body.
     */
    private fun addTimestamps(body: Map<String, Any>) = body + sanitize(
        mapOf(
            "sentAt" to Date(clock.millis())
        ) + mapOf(
            "ntpSentAt" to ntpService.getCurrentDate()
        )
    )

    private fun logResponse(response: HttpResponse) {
        FasterLogger.logDebug("Request returned with status code ${response.code}")
        if (response.body.isNullOrEmpty().not()) {
            FasterLogger.logDebug("Response body: ${response.body}")
        }
    }

    internal companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: RequestWorker? = null

        /**
         * Arguments after the first call are ignored, because the existing instance is returned.
         */
        @Synchronized
        fun getOrCreate(
            context: Context,
            persistentRequestQueue: PersistentRequestQueue,
            lifecycleService: LifecycleService,
            ntpService: NtpService,
            fasterHttpClient: HttpClient
        ): RequestWorker {
            if (instance != null) {
                return instance!!
            }
            instance = RequestWorker(
                fasterHttpClient = fasterHttpClient,
                ntpService = ntpService,
                queue = persistentRequestQueue,
                context = context,
                lifecycleService = lifecycleService
            )
            return instance!!
        }

        val successRange = 200..299
        val retryableRange = 400..402
        val notFoundRange = 404..499
    }
}
