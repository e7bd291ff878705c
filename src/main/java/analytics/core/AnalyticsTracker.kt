package analytics.core

import adapter.PairAdapter
import adapter.UuidAdapter
import android.content.Context
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker
import com.drabeza.faster.sdk.analytics.worker.session.SessionWorker
import com.drabeza.faster.sdk.remoteconfigv2.domain.model.moshi.DateJsonAdapter
import com.squareup.moshi.Moshi
import app.logging.FasterLogger
import app.analytics.model.LaunchType
import analytics.store.DeviceStore
import worker.PeriodicSyncScheduler

/**
 * This class schedules the request job when it is created and starts the analytics trackers through [start].
 *
 * @property lifecycleService The lifecycle service to check if the app is in foreground or background.
 * @property deviceStore The device store.
 * @property requestWorker The queue requestWorker.
 * @property sessionWorker The session worker.
 * @property sessionService The session manager e.g tracking navigation state, etc.
 * @property deviceService The device manager e.g tracking device state, etc.
 * @property eventService The events manager e.g tracking events and sending it to the queue.
 */
internal class AnalyticsTracker(
    context: Context,
    requestBufferFlushInterval: Long?,
    requestJobScheduler: PeriodicSyncScheduler,
    private val lifecycleService: LifecycleService,
    private val deviceStore: DeviceStore,
    private val requestWorker: RequestWorker,
    private val sessionWorker: SessionWorker,
    val sessionService: SessionService,
    val deviceService: DeviceService,
    val eventService: EventService,
) {
    /**
     * Shared JSON mapper for analytics payloads; the date and UUID adapters let those types
     * serialize without per-call registration.
     */
    companion object {
        val moshi: Moshi =
            Moshi.Builder()
                .add(DateJsonAdapter)
                .add(UuidAdapter())
                .add(PairAdapter())
                .build()
    }

    /**
     * Runs once per tracker instance, so building a second tracker enqueues the periodic request
     * job again.
     */
    init {
        FasterLogger.logInfo("Faster SDK [Analytics] started...")

        // A null interval is passed through unchanged, leaving the flush period to the scheduler.
        requestJobScheduler.enqueue(context, requestBufferFlushInterval)
    }

    /**
     * Handles app open, based on device last open session. It will renew the session if the device
     * has relevant data changes and the app is in foreground.
     *
     * @return rules if relate to app open to notify.
     */
    private fun openSession(): LaunchType {
        // Runs before the change check, so an application key mismatch re-registers the device
        // against the stored session before any renewal.
        syncDeviceSession()

        // Renewal needs both conditions; a device change detected while in background is still
        // stored and queued by the check but keeps the current session.
        if (deviceService.checkDeviceChanged() && lifecycleService.isInForeground()) {
            sessionService.renewSession()
        }

        return LaunchType.OPEN
    }

    /**
     * Synchronizes the current session with the device attributes.
     */
    private fun syncDeviceSession() {
        // With no stored session, the application key is neither compared nor written on this
        // path.
        val session = sessionService.getStoredSession()
        if (session != null) {
            deviceService.syncApplicationKey(session)
        }
    }

    /**
     * Starts analytics tracker services depending whether we are dealing with a new device or not.
     *
     * @param track flags if need to be tracked or not.
     * @return rules in app launch to notify.
     */
    fun start(track: Boolean): LaunchType {
        // Missing stored device data is treated as a new device; any stored data goes through the
        // open-session path instead.
        val appLaunchRule = when (deviceStore.getDeviceData() == null) {
            true -> handleNewDevice(track)
            false -> openSession()
        }

        // Runs after the install or open handling so the foreground state is applied to the
        // session chosen or created above.
        sessionService.onAppForegroundChanged()
        // Workers start last, after the device and session requests are already queued.
        requestWorker.start()
        sessionWorker.start()

        return appLaunchRule
    }

    /**
     * Creates a new device and saves it.
     *
     * @return [LaunchType.INSTALL] or [LaunchType.REINSTALL].
     */
    internal fun handleNewDevice(track: Boolean): LaunchType {
        val device = deviceService.create(track)
        FasterLogger.logDebug("New device: ${device.id}")
        // The install flag comes from the store, so a device rebuilt after data loss is reported
        // as a reinstall.
        return if (device.isNewInstall) LaunchType.INSTALL else LaunchType.REINSTALL
    }
}
