/*
 * Tests RequestWorker sending the persistent queue to a MockWebServer through the HTTP client. It
 * uses a MutableClock set to the current time and an NTP source that always answers null. Each
 * test adds requests with priorities and creation times and enqueues responses in the order the
 * requests will be sent. It then checks the WorkResult, what stays in the queue and what the
 * server received. The last test runs the worker through WorkManager's periodic job instead of
 * calling it directly.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import analytics.core.AnalyticsTracker
import analytics.queue.PersistentRequestQueue
import android.util.Log
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import app.time.NtpService
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import common.DefaultDispatcherProvider
import http.CachePriority
import http.FasterHttpClient
import http.HttpMethod
import java.util.Date
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import support.MutableClock
import support.hostMetaData
import support.resetSingletons
import worker.PeriodicSyncScheduler
import worker.WorkResult

@RunWith(RobolectricTestRunner::class)
class RequestWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val clock = MutableClock(System.currentTimeMillis())
    private lateinit var queue: PersistentRequestQueue

    @Before
    fun setUp() {
        resetSingletons()
        server.start()
        hostMetaData(server.url("/").toString())
        queue = PersistentRequestQueue.getOrCreate(context)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Building the worker by hand lets tests call sendAllRequestFromQueue directly with the test
     * queue and clock.
     */
    private fun worker() = RequestWorker(
        FasterHttpClient.getOrCreate(context, moshi = AnalyticsTracker.moshi),
        object : NtpService {
            override fun getCurrentDate(): Date? = null
        },
        queue, context, LifecycleService.getOrCreate(DefaultDispatcherProvider()), clock = clock,
    )

    /**
     * createdAt defaults to the clock's current time, so a request is not dropped as expired.
     */
    private fun add(path: String, priority: CachePriority, createdAt: Long = clock.millis) = runBlocking {
        queue.addSuspend(FasterRequest(HttpMethod.POST, path, body = mapOf("p" to path), priority = priority, createdAt = Date(createdAt)))
    }

    @Test
    fun successAndClientErrorsRemoveWhileForbiddenAndServerErrorsKeep() = runBlocking {
        // The requests are sent in priority order, ESSENTIAL, HIGH then NORMAL, so the 201 answers
        // the device request, the 404 the event and the 403 the session.
        add("v3/device", CachePriority.ESSENTIAL)
        add("v3/event", CachePriority.HIGH)
        add("v3/session", CachePriority.NORMAL)
        server.enqueue(MockResponse().setResponseCode(201))
        server.enqueue(MockResponse().setResponseCode(404).setBody("""{"errors":[{"message":"Event type  is empty"}]}"""))
        server.enqueue(MockResponse().setResponseCode(403))

        // 201 and 404 remove their requests; the 403 keeps the session request and makes the run
        // report FAILURE.
        assertEquals(WorkResult.FAILURE, worker().sendAllRequestFromQueue())
        assertEquals("v3/session", queue.peek()!!.request.path)
        assertEquals(1, queue.size())
        // The error message from the 404 body is logged as a warning.
        assertTrue(ShadowLog.getLogs().any { it.type == Log.WARN && it.msg.contains("Invalid Events") && it.msg.contains("is empty") })

        // A 503 keeps the request as well.
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(WorkResult.FAILURE, worker().sendAllRequestFromQueue())
        assertEquals(1, queue.size())

        server.enqueue(MockResponse().setResponseCode(200))
        assertEquals(WorkResult.SUCCESS, worker().sendAllRequestFromQueue())
        assertEquals(0, queue.size())
        // Five requests in all: three in the first run, then the 503 and the 200. Each was
        // gzip-encoded and carried the application key header.
        val sent = (1..5).map { server.takeRequest() }
        assertTrue(sent.all { it.getHeader("Content-Encoding") == "gzip" && it.getHeader("X-fstr-application-key") == "app-key" })
    }

    @Test
    fun expiredRequestsAreDroppedUnsent() = runBlocking {
        // Created 1 ms beyond LOW's time to live, so it is removed without being sent and the run
        // still reports SUCCESS.
        add("v3/event", CachePriority.LOW, createdAt = clock.millis - CachePriority.LOW.ttlInMillis - 1)

        assertEquals(WorkResult.SUCCESS, worker().sendAllRequestFromQueue())
        assertEquals(0, queue.size())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun periodicWorkSendsTheQueueAndAsksForARetryOnFailure() {
        // runNow runs the periodic job once by its unique name. The 500 answer gives retry and
        // keeps the request; the 200 gives success and empties the queue.
        PeriodicSyncScheduler().enqueue(context, null)
        add("v3/event", CachePriority.LOW)
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(200))
        val work = WorkManager.getInstance(context)

        assertEquals(ListenableWorker.Result.retry(), work.runNow("faster_analytics_requests"))
        assertEquals(ListenableWorker.Result.success(), work.runNow("faster_analytics_requests"))
        assertEquals(0, runBlocking { queue.size() })
    }
}
