/*
 * Builds an AnalyticsTracker by wiring its dependencies in one call. Most dependencies are shared
 * rather than created once per consumer: the same persistentQueue feeds requestWorker,
 * sessionService, deviceService and eventService. Likewise, one storageService,
 * dispatcherProvider, lifecycleService and ntpService are passed to several services. Callers can
 * replace any dependency through a parameter, and the rest keep their defaults. Creating the
 * tracker has a side effect: it schedules the periodic request job.
 */
package analytics.core

import analytics.AnalyticsOptions
import android.content.Context
import cloudid.CloudIdService
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker
import com.drabeza.faster.sdk.analytics.worker.session.SessionWorker
import com.squareup.moshi.Moshi
import app.sdk.ScopeManager
import app.session.SdkConfiguration
import device.DeviceIdentity
import common.DispatcherProvider
import network.HttpConfiguration
import app.time.TrueTimeNtpService
import analytics.queue.PersistentRequestQueue
import app.storage.StorageProvider
import analytics.store.DeviceStore
import analytics.store.SessionStore
import worker.PeriodicSyncScheduler
import worker.RequestWorkerFactory
import java.time.Clock

/**
 * This object is responsible to create the [AnalyticsTracker] with all the dependencies.
 *
 */
internal object TrackerFactory {
    /**
     * Kotlin evaluates default arguments in declaration order, so each default may refer only to
     * parameters declared above it. For example, requestWorker and sessionService can use
     * persistentQueue because it comes first. Reordering them breaks compilation. A replaced
     * parameter, such as a custom persistentQueue, flows into every later default that names it
     * unless that dependent is also passed. The default moshi is the tracker's companion instance,
     * with date, UUID and pair adapters, and it is shared by deviceStore and sessionStore.
     */
    fun createTracker(
        context: Context,
        sessionConfiguration: SdkConfiguration,
        featureConfiguration: AnalyticsOptions,
        httpConfiguration: HttpConfiguration,
        requestBufferFlushInterval: Long?,
        moshi: Moshi = AnalyticsTracker.moshi,
        requestJobScheduler: PeriodicSyncScheduler = PeriodicSyncScheduler(),
        dispatcherProvider: DispatcherProvider = ScopeManager.init().dispatcherProvider,
        lifecycleService: LifecycleService = LifecycleService.getOrCreate(dispatcherProvider),
        storageService: StorageProvider = StorageProvider.getInstance(context),
        deviceStorageService: DeviceIdentity = DeviceIdentity.getOrCreate(storageService, context),
        ntpService: TrueTimeNtpService = TrueTimeNtpService.getOrCreate(dispatcherProvider),
        cloudService: CloudIdService = CloudIdService(
            context,
            featureConfiguration,
            storageService,
            deviceStorageService,
        ),
        deviceStore: DeviceStore = DeviceStore(storageService, moshi, deviceStorageService),
        sessionStore: SessionStore = SessionStore(storageService, moshi),
        persistentQueue: PersistentRequestQueue = PersistentRequestQueue.getOrCreate(context),
        requestWorker: RequestWorker = RequestWorkerFactory.create(
            context,
            dispatcherProvider,
            httpConfiguration = httpConfiguration,
            queue = persistentQueue,
        ),
        sessionClock: SessionClock = SessionClock(
            Clock.systemDefaultZone(),
            ntpService,
            storageService,
            sessionConfiguration,
        ),
        sessionService: SessionService = SessionService(
            lifecycleService,
            sessionStore,
            persistentQueue,
            sessionClock,
            dispatcherProvider,
            featureConfiguration.isSessionTrackingEnabled,
        ),
        deviceService: DeviceService = DeviceService(
            lifecycleService,
            context,
            deviceStore,
            sessionService,
            cloudService,
            ntpService,
            persistentQueue,
            dispatcherProvider,
            storageService,
        ),
        eventService: EventService = EventService(
            deviceStore,
            sessionService,
            ntpService,
            persistentQueue,
            lifecycleService,
        ),
        sessionWorker: SessionWorker = SessionWorker(
            lifecycleService,
            sessionService,
            eventService,
            sessionConfiguration,
            dispatcherProvider = dispatcherProvider,
        ),
    ): AnalyticsTracker {
        // Constructing the tracker runs its init block, which logs and enqueues
        // requestJobScheduler with requestBufferFlushInterval. That means each call here schedules
        // the job, while the workers run only after start. Stores such as sessionStore reach the
        // tracker only through the services built from them.
        return AnalyticsTracker(
            context = context,
            requestBufferFlushInterval = requestBufferFlushInterval,
            requestJobScheduler = requestJobScheduler,
            lifecycleService = lifecycleService,
            deviceStore = deviceStore,
            requestWorker = requestWorker,
            sessionWorker = sessionWorker,
            sessionService = sessionService,
            deviceService = deviceService,
            eventService = eventService,
        )
    }
}
