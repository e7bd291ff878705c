/*
 * Tracks app sessions from lifecycle callbacks. start registers this observer and launches a loop
 * that calls sessionService.onAppForegroundChanged once every configuration.checkInterval until
 * stopped. Each ON_START refreshes the foreground state and may track a SessionEvent through
 * eventService. The atomic flags are the state shared by the polling coroutine, the lifecycle
 * callbacks and the coroutines those callbacks launch.
 */
package com.drabeza.faster.sdk.analytics.worker.session

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.sdk.ScopeManager
import app.session.SdkConfiguration
import common.DefaultDispatcherProvider
import common.DispatcherProvider
import analytics.core.EventService
import analytics.core.SessionEvent
import analytics.core.SessionService
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import app.logging.FasterLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This class is responsible for managing the session state of the app.
 * Based on the lifecycle events, it will track the session and
 * send session events to the `EventService`.
 *
 * Lifecycle events are received through the `LifecycleService`.
 */
class SessionWorker internal constructor(
    private val lifecycle: LifecycleService,
    private val sessionService: SessionService,
    private val eventService: EventService,
    private val configuration: SdkConfiguration,
    private val scope: CoroutineScope = ScopeManager.init().scope,
    private val dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider(),
) : LifecycleObserver {
    /**
     * Holds the polling loop so that stop can cancel it; it stays null until start runs.
     */
    private var job: Job? = null
    private val stopped = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val sessionSent = AtomicBoolean(false)
    private val firstStart = AtomicBoolean(true)

    fun start() {
        // Only the first call gets past compareAndSet, so repeated calls never add a second
        // observer or a second loop; stop does not reset this flag.
        if (!started.compareAndSet(false, true)) {
            return
        }

        lifecycle.addObserver(this)
        job = scope.launch(dispatcherProvider.defaultDispatcher()) {
            while (!stopped.get()) {
                sessionService.onAppForegroundChanged()
                delay(configuration.checkInterval)
            }
        }
        FasterLogger.logDebug("Worker loaded: Session")
    }

    fun stop() {
        job?.cancel()
        stopped.set(true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        lifecycle.removeObserver(this)
        stop()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        firstStart.set(true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStartEvent() {
        scope.launch(dispatcherProvider.defaultDispatcher()) {
            sessionService.onAppForegroundChanged()

            // This flag is true on the first start after construction or after an ON_STOP, and it
            // is cleared here, so one SessionEvent is tracked per entry to the foreground. Only
            // the very first event carries false, because sessionSent becomes true afterwards.
            if (firstStart.getAndSet(false)) {
                // Sending session metrics asynchronously
                eventService.track(SessionEvent(sessionSent.get()).build())
            }
            sessionSent.set(true)
        }
    }
}
