/*
 * Builds the request worker from shared services, each obtained through getOrCreate: the
 * persistent queue, the lifecycle service, NTP time and the HTTP client. The HTTP configuration
 * and the queue have defaults that a caller can replace. The client uses the same Moshi instance
 * as analytics.
 */
package worker

import analytics.core.AnalyticsTracker
import analytics.queue.PersistentRequestQueue
import android.content.Context
import app.time.TrueTimeNtpService
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker
import common.DispatcherProvider
import http.FasterHttpClient
import network.HttpConfiguration

internal object RequestWorkerFactory {
    fun create(
        context: Context,
        dispatcherProvider: DispatcherProvider,
        httpConfiguration: HttpConfiguration = HttpConfiguration(),
        queue: PersistentRequestQueue = PersistentRequestQueue.getOrCreate(context),
    ): RequestWorker = RequestWorker.getOrCreate(
        context,
        queue,
        LifecycleService.getOrCreate(dispatcherProvider),
        TrueTimeNtpService.getOrCreate(dispatcherProvider),
        FasterHttpClient.getOrCreate(context, httpConfiguration, moshi = AnalyticsTracker.moshi),
    )
}
