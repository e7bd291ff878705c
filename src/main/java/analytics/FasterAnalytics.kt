/*
 * Wraps an AnalyticsTracker in three facades: Tracker works on the session, DeviceManager on the
 * device and its properties, and EventLogger on events. The builder needs configure before build.
 * build creates the tracker through TrackerFactory, starts it with the track flag, and only then
 * wraps it. Session and device changes share one pattern: the service applies a transform to its
 * current value, and a non-null result is sent on.
 */
package analytics

import analytics.core.AnalyticsTracker
import analytics.core.TrackerFactory
import android.content.Context
import app.analytics.model.Device
import app.analytics.model.Event
import app.logging.FasterLogger
import app.session.SdkConfiguration
import com.drabeza.faster.sdk.analytics.model.GeoPoint
import com.drabeza.faster.sdk.analytics.model.Session
import java.util.logging.Level
import network.HttpConfiguration

/**
 * Entry point of the analytics SDK, made by [FasterAnalyticsBuilder].
 */
class FasterAnalytics internal constructor(private val analyticsTracker: AnalyticsTracker) {
    val tracker = Tracker()
    val deviceManager = DeviceManager()
    val eventLogger = EventLogger()

    inner class Tracker {
        /**
         * Closes the current session and begins a new one.
         */
        fun reset() {
            analyticsTracker.sessionService.renewSession()
        }

        fun currentSession(): Session? = analyticsTracker.sessionService.getStoredSession()

        fun setUserId(userId: String) = updateSession { it.copy(userId = userId) }

        fun setLocation(geoPoint: GeoPoint) = updateSession { it.copy(geoPoint = geoPoint) }

        fun setStringProperty(key: String, value: String) = updateProperty(key, value)

        fun setBooleanProperty(key: String, value: Boolean) = updateProperty(key, value)

        fun setNumberProperty(key: String, value: Number) = updateProperty(key, value)

        // If transformSession gives null, nothing is refreshed. Otherwise the changed copy goes to
        // refreshSession.
        private fun updateSession(transform: (Session) -> Session) {
            val sessionService = analyticsTracker.sessionService
            sessionService.transformSession(transform)?.let { sessionService.refreshSession(it) }
        }

        // Properties are stored on the device, not on the session. Map plus overwrites an existing
        // key, so properties {a=1} with key a and value 2 become {a=2}.
        private fun updateProperty(key: String, value: Any) =
            deviceManager.update { it.copy(properties = it.properties + (key to value)) }
    }

    inner class DeviceManager {
        fun device(): Device? = analyticsTracker.deviceService.getCurrentDevice()

        fun setPushToken(token: String) = update { it.copy(pushToken = token) }

        /**
         * This is internal so that Tracker's property setters can reuse it. getCurrentDevice
         * applies the transform, and only a non-null result reaches updateDevice.
         */
        internal fun update(transform: (Device) -> Device) {
            val deviceService = analyticsTracker.deviceService
            deviceService.getCurrentDevice(transform)?.let { deviceService.updateDevice(it) }
        }
    }

    inner class EventLogger {
        fun log(event: Event) {
            analyticsTracker.eventService.track(event)
        }
    }

    class FasterAnalyticsBuilder private constructor(
        private val sdkConfiguration: SdkConfiguration,
        private val options: AnalyticsOptions,
    ) {
        /**
         * Only the application context is kept, so the builder does not hold on to an Activity
         * that was passed in.
         */
        private var context: Context? = null
        private var track = false

        /**
         * @param track whether the install is tracked as a goal.
         * @param level the lowest level the SDK logs; OFF turns logging off.
         */
        fun configure(context: Context, track: Boolean, level: Level) = apply {
            this.context = context.applicationContext
            this.track = track
            // The level is written to the logger's shared settings. It therefore applies to every
            // user of FasterLogger, not only to this builder.
            FasterLogger.settings.level = level
        }

        /**
         * Builds the tracker and starts it: the device is registered or opened and the workers run.
         */
        fun build(): FasterAnalytics {
            // Throws IllegalArgumentException if configure was not called first.
            val context = requireNotNull(context) { "configure must be called before build" }
            val analyticsTracker = TrackerFactory.createTracker(
                context = context,
                sessionConfiguration = sdkConfiguration,
                featureConfiguration = options,
                httpConfiguration = HttpConfiguration(),
                requestBufferFlushInterval = null,
            )
            // The tracker is started before it is wrapped, so a caller never receives an unstarted
            // one.
            analyticsTracker.start(track)
            return FasterAnalytics(analyticsTracker)
        }

        companion object {
            /**
             * This is the only way to get a builder, because its constructor is private. By
             * default the options turn every feature off.
             */
            fun create(sdkConfiguration: SdkConfiguration, options: AnalyticsOptions = AnalyticsOptions()) =
                FasterAnalyticsBuilder(sdkConfiguration, options)
        }
    }
}
