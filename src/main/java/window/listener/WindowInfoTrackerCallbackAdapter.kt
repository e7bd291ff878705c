/*
 * Wraps a WindowInfoTracker, delegating its interface, and adds callback-style listeners over its
 * window layout flow. Each consumer gets one coroutine that collects the flow on a dispatcher
 * built from the given executor and passes each value to the consumer. The job map is guarded by a
 * lock, so adds and removes from different threads are serialized. removeListener cancels a
 * consumer's job and forgets it.
 */
package window.listener

import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

internal class WindowInfoTrackerCallbackAdapter(
    private val tracker: WindowInfoTracker
) : WindowInfoTracker by tracker {

    private val lock = ReentrantLock()
    private val jobs = mutableMapOf<Consumer<*>, Job>()

    private fun <T> addListenerInternal(
        executor: Executor,
        consumer: Consumer<T>,
        flow: Flow<T>
    ) = lock.withLock {
        // A consumer that is already registered is ignored, even with another activity or
        // executor.
        if (jobs[consumer] == null) {
            val dispatcher = executor.asCoroutineDispatcher()
            jobs[consumer] = CoroutineScope(dispatcher).launch {
                flow.collect { value -> consumer.accept(value) }
            }
        }
    }

    fun addListener(
        activity: Activity,
        executor: Executor,
        consumer: Consumer<WindowLayoutInfo>
    ) {
        addListenerInternal(executor, consumer, tracker.windowLayoutInfo(activity))
    }

    private fun removeListenerInternal(
        consumer: Consumer<*>
    ) {
        lock.withLock {
            // Removing an unknown consumer does nothing.
            jobs[consumer]?.cancel()
            jobs.remove(consumer)
        }
    }

    fun removeListener(
        consumer: Consumer<WindowLayoutInfo>
    ) = removeListenerInternal(consumer)
}
