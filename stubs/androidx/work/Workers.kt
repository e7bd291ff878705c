// STAND-IN for androidx.work (WorkManager, an AAR that Maven cannot put on this build's classpath):
// the worker classes the SDK extends, run synchronously by the stand-in WorkManager.
package androidx.work

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.runBlocking

class WorkerParameters(val id: UUID)

abstract class ListenableWorker(val applicationContext: Context, val workerParams: WorkerParameters) {
    sealed class Result {
        object Success : Result()
        object Retry : Result()
        object Failure : Result()

        companion object {
            @JvmStatic
            fun success(): Result = Success

            @JvmStatic
            fun retry(): Result = Retry

            @JvmStatic
            fun failure(): Result = Failure
        }
    }

    abstract fun startWork(): Result
}

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result

    /**
     * This blocks the calling thread, unlike CoroutineWorker, which uses a background dispatcher.
     */
    final override fun startWork(): Result = runBlocking { doWork() }
}
