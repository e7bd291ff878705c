/*
 * Runs as a WorkManager job: on the IO dispatcher it builds a request worker from the factory,
 * asks it to send the queued requests, and maps the outcome to a WorkManager Result, logging start
 * and finish.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.logging.FasterLogger
import app.sdk.ScopeManager
import worker.RequestWorkerFactory
import worker.WorkResult
import kotlinx.coroutines.withContext

class FasterAnalyticsWorkManager(
    private val context: Context,
    workerParams: WorkerParameters
) :
    CoroutineWorker(context, workerParams) {

    private val dispatcherProvider = ScopeManager.init().dispatcherProvider

    override suspend fun doWork(): Result = withContext(dispatcherProvider.io()) {
        FasterLogger.logDebug("Analytics Work Manager: started")
        val requestWorker = RequestWorkerFactory.create(
            context = context,
            dispatcherProvider = dispatcherProvider
        )

        val result = requestWorker.sendAllRequestFromQueue()

        val workResult = when (result) {
            WorkResult.SUCCESS -> Result.success()
            // FAILURE maps to retry rather than failure, so WorkManager reschedules the job under
            // its backoff policy instead of giving up.
            WorkResult.FAILURE -> Result.retry()
        }
        FasterLogger.logDebug("Analytics Work Manager: finished")
        workResult
    }

}
