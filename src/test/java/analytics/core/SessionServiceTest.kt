/*
 * Tests SessionService with real lifecycle, queue and storage objects, while time comes only from
 * a MutableClock that each test moves by hand. Each test creates a session, changes the clock and
 * the foreground state, and calls onAppForegroundChanged. It then checks the stored session id and
 * the close requests drained from the queue. The tests treat 10_000 ms as the expiry window: steps
 * of 9_000 stay inside it, while 10_001 ms, or 5_000 plus 5_001, pass it. setUp resets the
 * singletons first, so each test gets fresh lifecycle and queue instances.
 */
package analytics.core

import analytics.queue.PersistentRequestQueue
import analytics.store.SessionStore
import android.app.Activity
import app.session.SdkConfiguration
import app.storage.StorageProvider
import app.time.NtpService
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import common.DefaultDispatcherProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.shared.core.common.util.DateFormat
import support.MutableClock
import support.idleUntil
import support.resetSingletons
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SessionServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val clock = MutableClock()
    private lateinit var lifecycle: LifecycleService
    private lateinit var queue: PersistentRequestQueue

    @Before
    fun setUp() {
        // Must come before the getOrCreate calls, or the lifecycle service and queue left by the
        // previous test would be reused.
        resetSingletons()
        lifecycle = LifecycleService.getOrCreate(DefaultDispatcherProvider())
        // Every test starts with no activity running, so the tests that never call foreground run
        // in the background state.
        idleUntil { lifecycle.isInBackground() }
        queue = PersistentRequestQueue.getOrCreate(context)
    }

    /**
     * keepOpenInBackground decides whether a session may expire while the app is in the
     * background, as the first and last tests show.
     */
    private fun service(keepOpenInBackground: Boolean): SessionService {
        val storage = StorageProvider.getInstance(context)
        // With the NTP source always answering null, clock.millis is the only time the session
        // clock can read.
        val noNtp = object : NtpService {
            override fun getCurrentDate(): Date? = null
        }
        return SessionService(
            lifecycle, SessionStore(storage, AnalyticsTracker.moshi), queue,
            SessionClock(clock, noNtp, storage, SdkConfiguration(10_000)), DefaultDispatcherProvider(), keepOpenInBackground,
        )
    }

    /** Drains the queue once it holds the expected requests; queue.add stores them asynchronously. */
    private fun queued(expected: Int = 0): List<FasterRequest> {
        // Waits until at least `expected` rows exist, then sleeps 200 ms so a late extra write
        // also lands and single() or isEmpty() can catch it. It drains by peek and remove until
        // peek returns null. With expected = 0 the wait passes at once, so only the sleep gives a
        // late write time.
        idleUntil { runBlocking { queue.size() } >= expected }
        Thread.sleep(200)
        return generateSequence { runBlocking { queue.peek()?.also { queue.remove(it) } } }.map { it.request }.toList()
    }

    /**
     * Starting a real Activity moves the lifecycle service to the foreground; the wait keeps later
     * calls from seeing the old state.
     */
    private fun foreground() = Robolectric.buildActivity(Activity::class.java).setup().also { idleUntil { lifecycle.isInForeground() } }

    @Test
    fun expiresInTheBackgroundClosingAtTheLastCheckpointAndRenewsInTheForeground() {
        val sessions = service(keepOpenInBackground = false)
        val first = sessions.createSession(remotelyPersisted = true)
        val start = clock.millis

        // 5_000 ms is inside the window, so nothing is closed yet.
        clock.millis += 5_000
        sessions.onAppForegroundChanged()
        assertTrue(queued().isEmpty())

        // The session is now 10_001 ms old, so it expires and one close request is queued.
        clock.millis += 5_001
        sessions.onAppForegroundChanged()
        val close = queued(1).single()
        assertEquals("v3/session/${first.id}/close", close.path)
        // The close timestamp is the creation time, not the current clock, so the background call
        // at +5_000 did not move the checkpoint.
        assertEquals(DateFormat.formatter().format(Date(start)), close.body!!["timestamp"])

        // The expired session is replaced once the app is in the foreground, and it is not closed
        // a second time.
        foreground()
        sessions.onAppForegroundChanged()
        assertNotEquals(first.id, sessions.getStoredSession()!!.id)
        assertTrue(queued().isEmpty())
    }

    @Test
    fun activityInTheForegroundPushesExpiryOut() {
        val sessions = service(keepOpenInBackground = false)
        foreground()
        val first = sessions.createSession(remotelyPersisted = true)
        // The three steps add up to 27_000 ms, but each foreground call pushes expiry out, so no
        // gap exceeds 9_000 ms.
        repeat(3) {
            clock.millis += 9_000
            sessions.onAppForegroundChanged()
        }
        assertEquals(first.id, sessions.getStoredSession()!!.id)
    }

    @Test
    fun aSessionMadeInTheBackgroundIsRenewedInTheForeground() {
        val sessions = service(keepOpenInBackground = false)
        val first = sessions.createSession(remotelyPersisted = true)
        // A session created in the background is closed and replaced on the first foreground call,
        // with no clock change at all.
        foreground()
        sessions.onAppForegroundChanged()
        assertEquals("v3/session/${first.id}/close", queued(1).single().path)
        assertNotEquals(first.id, sessions.getStoredSession()!!.id)
    }

    @Test
    fun transformingAnExpiredSessionReturnsTheRenewedOne() {
        val sessions = service(keepOpenInBackground = true)
        val first = sessions.createSession(remotelyPersisted = true)
        // The app is still in the background here; transformSession checks expiry itself and
        // returns the replacement, which is also what is stored.
        clock.millis += 10_001
        val renewed = sessions.transformSession()!!
        assertNotEquals(first.id, renewed.id)
        assertEquals(sessions.getStoredSession()!!.id, renewed.id)
    }

    @Test
    fun keptOpenInTheBackgroundAndExpiresOnlyInTheForeground() {
        val sessions = service(keepOpenInBackground = true)
        val first = sessions.createSession(remotelyPersisted = true)
        // Kept open in the background, the session survives 27_000 ms of background calls.
        repeat(3) {
            clock.millis += 9_000
            sessions.onAppForegroundChanged()
        }
        assertEquals(first.id, sessions.getStoredSession()!!.id)

        foreground()
        clock.millis += 9_000
        sessions.onAppForegroundChanged()
        assertEquals(first.id, sessions.getStoredSession()!!.id)
        // This closes the session 10_001 ms after the last background call, so the foreground call
        // at +9_000 did not reset the window.
        clock.millis += 1_001
        sessions.onAppForegroundChanged()
        assertNotEquals(first.id, sessions.getStoredSession()!!.id)
        assertEquals("v3/session/${first.id}/close", queued(1).single().path)
    }
}
