/*
 * Buffers tracked events and sends them to the backend in batches. track stamps each event with
 * device and NTP times and attaches the stored device and the current session, creating the
 * session through SessionService if needed. It then puts the record into a DispatchBuffer that is
 * given this service as its dispatcher. handle, the BatchHandler entry point, groups a batch by
 * device, user and session and queues one low-priority request per group on the persistent queue.
 * Construction also installs a process-wide crash handler that dispatches the buffer before the
 * app dies.
 */
package analytics.core

import analytics.queue.PersistentRequestQueue
import analytics.store.DeviceStore
import app.analytics.model.Event
import api.Endpoints
import app.analytics.request.EventData
import app.analytics.request.EventRecord
import app.analytics.request.EventRequest
import app.logging.FasterLogger
import app.time.NtpService
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.worker.request.DispatchBuffer
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import http.CachePriority
import java.time.Clock
import java.util.Date
import java.util.UUID
import worker.BatchHandler

internal class EventService(
    private val deviceStore: DeviceStore,
    private val sessionService: SessionService,
    private val ntpService: NtpService,
    private val queue: PersistentRequestQueue,
    lifecycleService: LifecycleService,
    private val clock: Clock = Clock.systemDefaultZone()
) : BatchHandler<EventRecord> {

    private val dispatchBuffer: DispatchBuffer<EventRecord> = DispatchBuffer(
        lifecycleService = lifecycleService,
        dispatcher = this,
        clock = clock
    )

    /**
     * Property initializers and init blocks run in declaration order, so dispatchBuffer already
     * exists when the crash handler is installed and can later be dispatched.
     */
    init {
        registerCrashHandler()
    }

    override suspend fun handle(elements: List<EventRecord>) {
        elements
            .groupBy { Triple(it.deviceId, it.userId, it.sessionId) }
            .map { it.toRequestBody() }
            .forEach { sendRequest(it) }
    }

    private fun registerCrashHandler() {
        try {
            // The previous handler is read before it is replaced so the new handler can chain to
            // it.
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                onUncaughtException(defaultHandler, t, e)
            }
        } catch (e: Exception) {
            // If the handler cannot be installed, the failure is only logged; tracking still
            // works, but a crash no longer flushes the buffer.
            FasterLogger.logError(
                "Error while setting default uncaught exception handler",
                e
            )
        }
    }

    private fun onUncaughtException(
        defaultHandler: Thread.UncaughtExceptionHandler?,
        t: Thread,
        e: Throwable
    ) {
        FasterLogger.logInfo("Dispatching events because app crashed")
        // This runs on the crashing thread before the previous handler gets the exception.
        dispatchBuffer.dispatch()
        // Delegating keeps the platform's normal crash behaviour when a previous handler exists.
        defaultHandler?.uncaughtException(t, e)
    }

    /**
     * Enqueues an event to be sent to the backend.
     */
    fun track(event: Event) {
        // With no stored device, the event is dropped without being buffered.
        val device = deviceStore.getDevice() ?: return
        // Getting the session may create one and queue its creation request before the event is
        // buffered.
        val session = sessionService.getOrCreateSession(device)
        dispatchBuffer.put(
            element = EventRecord(
                deviceId = device.id,
                userId = session.userId,
                sessionId = session.id,
                eventData = event.toEventData()
            )
        )
    }

    /**
     * Both timestamps are taken when the event is tracked, not when it is sent; ntpTimestamp may
     * be null when no NTP time is available.
     */
    private fun Event.toEventData() = EventData(
        id = id,
        externalId = externalId,
        type = type,
        revision = revision,
        dimensions = dimensions,
        timestamp = Date(clock.millis()),
        ntpTimestamp = ntpService.getCurrentDate()
    )

    /**
     * Returns the Long result of the queue's addSuspend; handle ignores it.
     */
    private suspend fun sendRequest(requestBody: Map<String, Any>): Long {
        val request = FasterRequest(
                method = Endpoints.eventMethod,
                path = "v3/event",
                body = requestBody,
                priority = CachePriority.LOW
        )

        return queue.addSuspend(request)
    }

    /**
     * The key is read in the same device, user, session order that handle used to build it.
     */
    private fun Map.Entry<Triple<UUID, String?, UUID>, List<EventRecord>>.toRequestBody(): Map<String, Any> {
        val deviceId = key.first
        val userId = key.second
        val sessionId = key.third

        return EventRequest(
            deviceId = deviceId,
            userId = userId,
            sessionId = sessionId,
            events = toEvents()
        ).toMap()
    }
}
