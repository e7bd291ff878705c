/*
 * RequestManager accepts requests and events, either through direct calls or through EventMessage
 * subscriptions registered at construction, and passes them to the dispatch manager. A coroutine
 * loop takes each next request from the dispatch manager and either puts it in the pending queue
 * or runs it at once through the executor. After a request that ran at once, and only while
 * logging is enabled in server config, the loop waits on the token bucket before taking another.
 * stateLock guards job and isStarted, so starting and resetting the loop do not interleave. After
 * resetForNewUser the loop stays stopped until startAutomaticRequests is called again.
 */
package app.braze

import com.braze.configuration.BrazeConfigurationProvider
import com.braze.coroutine.BrazeCoroutineScope
import com.braze.events.IEventSubscriber
import com.braze.support.BrazeLogger
import com.braze.support.BrazeLogger.Priority
import com.braze.support.formatDateFromMillis
import com.braze.support.nowInMilliseconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.locks.ReentrantLock

/**
 * Routes requests and events to the dispatch manager and runs the automatic request loop.
 */
class RequestManager(
        private val configurationProvider: BrazeConfigurationProvider,
        eventMessenger: EventMessenger,
        private val requestExecutor: RequestExecutor,
        private val dispatchManager: DispatchManager,
        private val serverConfigStorage: ServerConfigStorage,
        private val forceOffline: Boolean
) : RequestSink {
    private val stateLock = ReentrantLock()
    /**
     * Capacity and refill rate are read from serverConfigStorage once, here at construction.
     */
    private val rateLimiter: TokenBucket
    private val pendingQueue: PendingRequestQueue
    @Volatile
    private var job: Job? = null
    @Volatile
    private var isStarted = false

    init {
        rateLimiter = TokenBucket(
            serverConfigStorage.tokenBucketCapacity,
            serverConfigStorage.tokenBucketRefillRate
        )
        pendingQueue = PendingRequestQueue(eventMessenger, forceOffline)

        // Each message type reads exactly one field of the message, and a message whose needed
        // field is null is dropped without any action.
        eventMessenger.subscribe(
            EventMessage::class.java,
            IEventSubscriber { message: EventMessage ->
                val type = message.type
                val appEvent = message.appEvent
                val sessionId = message.sessionId
                val request = message.request
                when (type) {
                    EventMessage.EventMessageType.ADD_PENDING_BRAZE_EVENT -> appEvent?.let {
                        addPendingEvent(it)
                    }

                    EventMessage.EventMessageType.ADD_BRAZE_EVENT -> appEvent?.let { addEvent(it) }
                    EventMessage.EventMessageType.FLUSH_PENDING_BRAZE_EVENTS -> sessionId?.let { flushEvents(it) }
                    EventMessage.EventMessageType.ADD_REQUEST -> request?.let { addRequest(eventMessenger, it) }
                    else -> {}
                }
            }
        )
    }

    private fun createConfigRequest(): ServerConfigRequest =
        ServerConfigRequest(serverConfigStorage, configurationProvider.getBaseUrlForRequests())

    /**
     * With forceOffline set, every request goes to the pending queue and none reaches the
     * executor.
     */
    private fun shouldQueueRequest(request: NetworkRequest): Boolean =
        request.requiresQueueing() || forceOffline


    private fun routeRequest(networkRequest: NetworkRequest) {
        if (shouldQueueRequest(networkRequest)) {
            pendingQueue.enqueue(networkRequest)
        } else {
            requestExecutor.execute(networkRequest)
        }
    }

    /**
     * Same decision as routeRequest, but it calls the re-enqueue and re-execute variants;
     * resetForNewUser uses it for the dispatcher's leftover request and the config request.
     */
    private fun reRouteRequest(networkRequest: NetworkRequest) {
        if (shouldQueueRequest(networkRequest)) {
            pendingQueue.reEnqueue(networkRequest)
        } else {
            requestExecutor.reExecute(networkRequest)
        }
    }

    /**
     * The loop ends only when the job is cancelled, because every exception inside an iteration is
     * caught.
     */
    private fun startRequestLoop(): Job = BrazeCoroutineScope.launch {
        while (isActive) {
            try {
                val request = dispatchManager.nextRequest()
                routeRequest(request)

                // Queued requests skip the wait, so the loop goes straight on to the next one.
                if (!shouldQueueRequest(request) && serverConfigStorage.isLoggingEnabled) {
                    // Wait for the rate limiter before taking the next request
                    var waitMs = 0L
                    // For example, if no token is available and timeUntilNextToken is 250, the
                    // loop suspends for 250 ms before asking for the next request.
                    if (!rateLimiter.isTokenAvailable) {
                        waitMs = rateLimiter.timeUntilNextToken
                        BrazeLogger.brazelog(TAG, Priority.V) {
                            "Delaying next request after (hc: " + request.hashCode() + ") until next token " +
                                    "is available in " + waitMs + "ms - '" +
                                    formatDateFromMillis(nowInMilliseconds() + waitMs) +
                                    "'\n" + rateLimiter.toString()
                        }
                        delay(waitMs)
                    } else {
                        BrazeLogger.brazelog(TAG, Priority.V) {
                            "The next request after (hc: " + request.hashCode() +
                                    ") can proceed without delaying - " + rateLimiter.toString()
                        }
                    }
                }
            } catch (e: Exception) {
                // This also catches the CancellationException raised by delay or nextRequest when
                // the job is cancelled; isActive is then false, so the while loop exits.
                BrazeLogger.brazelog(TAG, Priority.V, e) { "Automatic thread interrupted! This is usually the result of calling changeUser(). [$e]" }
            }
        }
    }

    /**
     * Start flushing network requests automatically.
     */
    fun startAutomaticRequests() {
        // The lock makes the isStarted check and the job assignment one step, so two concurrent
        // callers cannot both launch a loop.
        stateLock.lock()
        try {
            // Repeat calls are ignored, so at most one request loop is started by this method.
            // resetForNewUser clears isStarted when it cancels the job, so calling this again
            // starts a new loop.
            if (isStarted) {
                BrazeLogger.brazelog(TAG) {
                    "Automatic request execution start was previously requested, continuing without action."
                }
                return
            }
            job = startRequestLoop()
            isStarted = true
        } finally {
            stateLock.unlock()
        }
    }

    fun resetForNewUser(eventMessenger: EventMessenger) {
        stateLock.lock()
        try {
            // The loop is cancelled before any re-routing below, so it cannot take requests from
            // the dispatcher while they are being re-routed.
            job?.cancel()
            job = null
            isStarted = false
        } finally {
            stateLock.unlock()
        }

        // The dispatcher is initialized only once, with a fresh config request; later resets skip
        // this step.
        if (!dispatchManager.isInitialized) {
            dispatchManager.initialize(eventMessenger, createConfigRequest())
        }

        // re-route the request left on the dispatcher, if any
        val pendingRequest = dispatchManager.pendingRequest
        pendingRequest?.let { reRouteRequest(it) }

        // A config request is re-routed on every reset, whether it already existed or is started
        // here.
        val serverConfigRequest = dispatchManager.getOrStartConfigRequest(createConfigRequest())
        reRouteRequest(serverConfigRequest)

        // This is called last, after both re-routes have been made.
        eventMessenger.publishDone()
    }

    fun addRequest(eventMessenger: EventMessenger, request: NetworkRequest) {
        dispatchManager.addRequest(eventMessenger, request)
        // The log line is written only for requests that will be executed directly, and only while
        // logging is enabled.
        if (!shouldQueueRequest(request) && serverConfigStorage.isLoggingEnabled) {
            BrazeLogger.brazelog(TAG, Priority.V) {
                "Invoked addRequest for (hc: " + request.hashCode() + ")\n" + rateLimiter.toString()
            }
        }
    }

    fun flushEvents(sessionId: SessionId) {
        dispatchManager.flushEvents(sessionId)
    }

    /**
     * This is the RequestSink entry point; ADD_BRAZE_EVENT messages reach the same path.
     */
    override fun addEvent(event: AppEvent) {
        dispatchManager.addEvent(event)
    }

    fun addPendingEvent(event: AppEvent) {
        dispatchManager.addPendingEvent(event)
    }

    companion object {
        private val TAG = BrazeLogger.getBrazeLogTag(RequestManager::class.java)
    }


}
