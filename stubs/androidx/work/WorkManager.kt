// STAND-IN for androidx.work's WorkManager: periodic work really runs, on one background thread,
// once per interval; runNow lets a host run an enqueued work at once. A retry runs again at the
// next interval.
package androidx.work

import android.content.Context
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

enum class ExistingPeriodicWorkPolicy { KEEP, REPLACE }

class PeriodicWorkRequest private constructor(
    val workerClass: Class<out ListenableWorker>,
    val intervalMillis: Long,
) {
    val id: UUID = UUID.randomUUID()

    class Builder(
        private val workerClass: Class<out ListenableWorker>,
        private val repeatInterval: Long,
        private val repeatIntervalTimeUnit: TimeUnit,
    ) {
        // There is no 15-minute floor here, unlike WorkManager, which raises shorter intervals to
        // 15 minutes.
        fun build() = PeriodicWorkRequest(workerClass, repeatIntervalTimeUnit.toMillis(repeatInterval))
    }
}

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "WorkManager").apply { isDaemon = true } }
    private val works = mutableMapOf<String, Pair<PeriodicWorkRequest, ScheduledFuture<*>>>()

    @Synchronized
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        val existing = works[name]
        if (existing != null) {
            if (policy == ExistingPeriodicWorkPolicy.KEEP) return
            existing.second.cancel(false)
        }
        // The first run waits a full interval, while WorkManager starts the first period at once.
        val future = executor.scheduleAtFixedRate(
            { runCatching { runNow(name) } },
            request.intervalMillis, request.intervalMillis, TimeUnit.MILLISECONDS,
        )
        works[name] = request to future
    }

    /**
     * Runs the enqueued work of that name in the calling thread; null when none is enqueued.
     */
    fun runNow(name: String): ListenableWorker.Result? {
        val request = synchronized(this) { works[name]?.first } ?: return null
        val worker = request.workerClass
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(request.id))
        return worker.startWork()
    }

    companion object {
        private var instance: WorkManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager =
            instance ?: WorkManager(context.applicationContext).also { instance = it }
    }
}
