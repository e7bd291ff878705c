/*
 * Exposes a coroutine Job as a ListenableFuture by delegating every future call to a
 * SettableFuture; setResult supplies the value, and a handler on the job cancels or fails the
 * future when the job ends that way.
 */
package future

import java.util.concurrent.CancellationException
import androidx.work.impl.utils.futures.SettableFuture
import kotlinx.coroutines.Job
import com.google.common.util.concurrent.ListenableFuture

class JobFuture<R>(
    private val job: Job,
    private val underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> by underlying {

    init {
        // Mirror the job's outcome onto the underlying future
        job.invokeOnCompletion { e ->
            when(e) {
                // A job that finished normally must already have had setResult called, or require
                // throws.
                null -> require(underlying.isDone)
                is CancellationException -> underlying.cancel(true)
                else -> underlying.setException(e.cause ?: e)
            }
        }
    }

    fun setResult(result: R) {
        underlying.set(result)
    }

}
