/*
 * Robolectric tests that start analytics against a local replacement server and check what reaches
 * it: device creation and updates, session snapshots, events, NTP time, launch types, foreground
 * batching and crash handling. Before each test, singletons are reset and the host meta data
 * points at the server, which knows one application key and secret. Delivery is driven by running
 * the periodic work by name until the server has what the test expects.
 */
package analytics

import analytics.core.TrackerFactory
import android.app.Activity
import androidx.work.WorkManager
import app.analytics.EventBuilder
import app.analytics.model.LaunchType
import app.sdk.SdkConfig
import app.session.SdkConfiguration
import app.storage.StorageProvider
import app.storage.StorageType
import app.time.TrueTimeNtpService
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.model.GeoPoint
import common.DefaultDispatcherProvider
import faster.server.NtpResponder
import faster.server.ReplacementServer
import java.util.logging.Level
import network.HttpConfiguration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.hostMetaData
import support.idleUntil
import support.resetSingletons

@RunWith(RobolectricTestRunner::class)
class FasterAnalyticsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ReplacementServer(JSONObject("""{"applications": {"app-key": {"secret": "app-secret"}}}"""))

    @Before
    fun setUp() {
        // Singletons left over from an earlier test would keep that test's server address and
        // state.
        resetSingletons()
        hostMetaData(server.start())
    }

    @After
    fun tearDown() = server.close()

    /**
     * Builds analytics with logging turned off.
     */
    private fun build() = FasterAnalytics.FasterAnalyticsBuilder.create(SdkConfiguration(60_000), AnalyticsOptions())
        .configure(context, true, Level.OFF).build()

    /** Runs the periodic delivery until the server has what the test waits for. */
    private fun deliverUntil(condition: () -> Boolean) = idleUntil {
        // Each pass runs the delivery work once, then checks the condition.
        WorkManager.getInstance(context).runNow("faster_analytics_requests")
        condition()
    }

    private fun foreground(): org.robolectric.android.controller.ActivityController<Activity> {
        val lifecycle = LifecycleService.getOrCreate(DefaultDispatcherProvider())
        // The test waits for background first, so that starting the activity is a real change to
        // foreground.
        idleUntil { lifecycle.isInBackground() }
        return Robolectric.buildActivity(Activity::class.java).setup().also { idleUntil { lifecycle.isInForeground() } }
    }

    private fun types(request: JSONObject) =
        request.getJSONArray("events").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("type") }.toSet() }

    private fun events() = server.received("v3/event").map { it.json() }

    @Test
    fun eachCallReachesTheServer() {
        val analytics = build()
        deliverUntil { server.received("v3/device").isNotEmpty() }
        val session = analytics.tracker.currentSession()!!
        val create = server.received("v3/device").single().json()
        assertEquals(analytics.deviceManager.device()!!.id.toString(), create.getString("deviceId"))
        assertEquals(session.id.toString(), create.getString("sessionId"))
        assertEquals(android.os.Build.VERSION.RELEASE, create.getString("deviceOsVersion"))

        // Each call below should queue its own request.
        analytics.eventLogger.log(EventBuilder("click", 2).putString("button", "buy").build())
        analytics.tracker.setStringProperty("plan", "gold")
        analytics.deviceManager.setPushToken("token-1")
        analytics.tracker.setUserId("user-1")
        analytics.tracker.setLocation(GeoPoint(1.5, 2.5))
        analytics.tracker.reset()
        // Expects three session posts (user id, location and the close from reset), the property
        // update and the push token update, and the event batch.
        deliverUntil {
            server.received("v3/session/${session.id}").size == 3 && server.received("v3/device/").size == 2 && events().isNotEmpty()
        }

        val event = events().single().getJSONArray("events").getJSONObject(0)
        assertEquals("click", event.getString("type"))
        assertEquals("buy", event.getJSONObject("dimensions").getString("button"))
        val updates = server.received("v3/device/").map { it.json() }
        assertEquals("gold", updates[0].getJSONObject("properties").getString("plan"))
        assertEquals("token-1", updates[1].getString("firebaseToken"))
        // Close requests are filtered out, leaving the user snapshot and then the location
        // snapshot.
        val snapshots = server.received("v3/session/${session.id}").filter { !it.path.endsWith("close") }.map { it.json() }
        assertEquals("user-1", snapshots[0].getString("userId"))
        assertEquals(1.5, snapshots[1].getJSONObject("geoPoint").getDouble("latitude"), 0.0)
        // reset ends the session, so a new session id is expected.
        assertNotEquals(session.id, analytics.tracker.currentSession()!!.id)
    }

    @Test
    fun requestsAndEventsCarryTheNtpServersTime() = NtpResponder(123).use {
        val analytics = build()
        // Waits up to 20 seconds for the NTP service to hold a time.
        idleUntil(20_000) { TrueTimeNtpService.getOrCreate().getCurrentDate() != null }
        analytics.eventLogger.log(EventBuilder("click", 1).build())
        deliverUntil { events().isNotEmpty() }
        val request = events().single()
        assertTrue(request.has("ntpSentAt"))
        val events = request.getJSONArray("events").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        assertTrue(events.single { it.getString("type") == "click" }.has("ntpTimestamp"))
    }

    @Test
    fun anUnchangedDeviceQueuesNoUpdate() {
        val analytics = build()
        analytics.deviceManager.setPushToken("token-1")
        // The same token is set twice, and only one device update is expected.
        analytics.deviceManager.setPushToken("token-1")
        deliverUntil { server.received("v3/device/").isNotEmpty() }
        // The pause and a further run give a late duplicate update time to arrive before counting.
        Thread.sleep(300)
        WorkManager.getInstance(context).runNow("faster_analytics_requests")
        assertEquals(1, server.received("v3/device/").size)
    }

    @Test
    fun installThenOpenThenReinstall() {
        // Each start resets the singletons, so the tracker decides the launch type from stored
        // data alone.
        fun start(): LaunchType {
            resetSingletons()
            return TrackerFactory.createTracker(context, SdkConfiguration(60_000), AnalyticsOptions(), HttpConfiguration(), null).start(true)
        }
        assertEquals(LaunchType.INSTALL, start())
        assertEquals(LaunchType.OPEN, start())
        // Removing the stored device data makes the next start a reinstall instead of an install.
        StorageProvider.getInstance(context).getStorage(StorageType.INTERNAL).remove("faster_device_data")
        assertEquals(LaunchType.REINSTALL, start())
    }

    @Test
    fun eventsWaitInTheForegroundAndGoGroupedByUser() {
        val analytics = build()
        val activity = foreground()
        analytics.eventLogger.log(EventBuilder("a", 1).build())
        analytics.eventLogger.log(EventBuilder("b", 1).build())
        analytics.tracker.setUserId("user-1")
        analytics.eventLogger.log(EventBuilder("c", 1).build())
        // Session posts show that delivery ran; events are still held while the app is in the
        // foreground.
        deliverUntil { server.received("v3/session/").isNotEmpty() }
        assertTrue(events().isEmpty())

        // Going to background releases the held events in two requests. The first has no user and
        // holds session, a and b; the second, sent after the user id was set, holds c.
        activity.pause().stop()
        deliverUntil { events().size == 2 }
        assertFalse(events()[0].has("userId"))
        assertEquals(setOf("session", "a", "b"), types(events()[0]))
        assertEquals("user-1", events()[1].getString("userId"))
        assertEquals(setOf("c"), types(events()[1]))

        // Once in the background, a new event is delivered without waiting for another change.
        analytics.eventLogger.log(EventBuilder("d", 1).build())
        deliverUntil { events().size == 3 }
    }

    @Test
    fun anAppWithoutMetaDataIsToldTheKeyIsRequired() {
        // With no meta data, SdkConfig.getOrCreate fails with the message below.
        context.applicationInfo.metaData = null
        val error = assertThrows(IllegalArgumentException::class.java) { SdkConfig.getOrCreate(context) }
        assertEquals("Application key is required", error.message)
    }

    @Test
    fun aCrashDispatchesTheBufferBeforeThePreviousHandler() {
        var previousCalled = false
        // The earlier handler is installed before build, so the SDK's handler is expected to call
        // it after its own work.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> previousCalled = true }
        val analytics = build()
        foreground()
        analytics.eventLogger.log(EventBuilder("before-crash", 1).build())

        // Calling the current default handler acts as a crash. The earlier handler must run, and
        // the buffered event must still reach the server.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash"))

        assertTrue(previousCalled)
        deliverUntil { events().isNotEmpty() }
        assertEquals(setOf("session", "before-crash"), types(events().single()))
    }
}
