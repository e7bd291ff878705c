/*
 * Batches elements in a bounded queue and hands them to a BatchHandler in bulk. While the app is
 * in the foreground each put is queued; otherwise the element is handled at once as a one-item
 * list. The queue drains when it fills, from a ten-second polling loop, and on pause, with one
 * mutex serialising adds and drains.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.sdk.ScopeManager
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import worker.BatchHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.Clock
import java.util.concurrent.ArrayBlockingQueue
import kotlin.coroutines.CoroutineContext

class DispatchBuffer<T>(
    private val lifecycleService: LifecycleService,
    private val capacity: Int = 32,
    private val dispatcher: BatchHandler<T>,
    private val scope: CoroutineScope = ScopeManager.init().scope,
    private val coroutineContext: CoroutineContext = ScopeManager.init().dispatcherProvider.defaultDispatcher(),
    private val lockOwner: Any? = null,
    private val running: Boolean = true,
    private val queue: ArrayBlockingQueue<T> = ArrayBlockingQueue<T>(capacity),
    private val clock: Clock = Clock.systemDefaultZone()
) : LifecycleObserver {

    companion object {
        private const val FLUSH_INTERVAL_MILLISECONDS = 10_000L
    }

    /**
     * Only the polling loop resets this, so drains from put or dispatch do not postpone the next
     * timed flush.
     */
    private var lastFlushTime = clock.millis()

    private val mutex = Mutex()

    init {
        lifecycleService.addObserver(this)

        // Periodically flush the buffer when it is full or the flush interval has elapsed
        scope.launch(coroutineContext) {
            while (running && isActive) {
                if (queue.size >= capacity || isFlushDue()) {
                    dispatchSuspend()
                    lastFlushTime = clock.millis()
                }
                delay(FLUSH_INTERVAL_MILLISECONDS)
            }
        }
    }

    fun dispatch() {
        scope.launch(coroutineContext) {
            dispatchSuspend()
        }
    }

    private suspend fun dispatchSuspend() {
        // This is the same mutex putSuspend holds, so its adds never run while this drain is in
        // progress.
        mutex.withLock(lockOwner) {
            drainQueue()
        }
    }

    private suspend fun drainQueue() {
        val bulk = mutableListOf<T>()
        // drainTo moves everything currently queued into the list and leaves the queue empty; an
        // empty batch is not sent.
        queue.drainTo(bulk)
        if (bulk.isNotEmpty()) {
            dispatcher.handle(bulk)
        }
    }

    /**
     * The comparison is strict, so exactly 10,000 ms since the last flush is not yet due.
     */
    private fun isFlushDue() = (clock.millis() - lastFlushTime) > FLUSH_INTERVAL_MILLISECONDS

    fun put(element: T) {
        scope.launch(coroutineContext) {
            putSuspend(element)
        }
    }

    private suspend fun putSuspend(element: T) {
        mutex.withLock(lockOwner) {
            if (lifecycleService.isInForeground()) {
                queue.add(element)

                // Draining as soon as the size reaches capacity keeps the next add from meeting a
                // full queue, where ArrayBlockingQueue.add would throw.
                if (queue.size >= capacity) {
                    drainQueue()
                }
            } else {
                dispatcher.handle(listOf(element))
            }
        }
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPauseEvent() {
        dispatch()
    }

}
