/*
 * Enqueues one unique periodic WorkManager job under a fixed name. With KEEP, a later enqueue
 * while the job exists leaves the existing job and its interval unchanged.
 */
package worker

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.drabeza.faster.sdk.analytics.worker.request.FasterAnalyticsWorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules [FasterAnalyticsWorkManager] to send the request queue periodically, also while the app
 * is not running.
 */
class PeriodicSyncScheduler {
    fun enqueue(context: Context, intervalMillis: Long?) {
        // A null interval means 15 minutes; WorkManager raises shorter periodic intervals to its
        // minimum.
        val request = PeriodicWorkRequest.Builder(
            FasterAnalyticsWorkManager::class.java,
            intervalMillis ?: DEFAULT_INTERVAL_MILLIS,
            TimeUnit.MILLISECONDS,
        ).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private companion object {
        /**
         * Tests run the delivery work by this same name.
         */
        const val WORK_NAME = "faster_analytics_requests"
        val DEFAULT_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(15)
    }
}
