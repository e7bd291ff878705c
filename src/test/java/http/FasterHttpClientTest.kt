/*
 * Drives FasterHttpClient under Robolectric against an OkHttp MockWebServer. One test posts a map
 * body and checks what the server received. The other aims at a closed port and checks that the
 * failure comes back as a response instead of an exception. setUp clears the SDK singletons, so
 * each getOrCreate builds a new client that reads the meta-data set there.
 */
package http

import analytics.core.AnalyticsTracker
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.GzipSource
import okio.buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.hostMetaData
import support.resetSingletons

@RunWith(RobolectricTestRunner::class)
class FasterHttpClientTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetSingletons()
        // A null base URL stores only the default key and secret, "app-key" and "app-secret",
        // which the header checks below expect. Each test passes the server address to execute
        // instead.
        hostMetaData(null)
    }

    @Test
    fun sendsGzipJsonWithCredentials() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(201).setBody("""{"ok":true}"""))
            val client = FasterHttpClient.getOrCreate(context, moshi = AnalyticsTracker.moshi)

            val response = client.execute(FasterRequest(HttpMethod.POST, "v3/event", body = mapOf("a" to "b")), server.url("/").toString())

            val recorded = server.takeRequest()
            assertEquals(201, response.code)
            assertEquals("""{"ok":true}""", response.body)
            // The relative path "v3/event" is resolved against the server's root URL, so the
            // recorded path is "/v3/event".
            assertEquals("/v3/event", recorded.path)
            assertEquals("gzip", recorded.getHeader("Content-Encoding"))
            assertEquals("app-key", recorded.getHeader("X-fstr-application-key"))
            assertEquals("app-secret", recorded.getHeader("X-fstr-application-secret"))
            // The body arrives gzip-compressed, so it is inflated before parsing; the map {"a":
            // "b"} comes back as JSON.
            assertEquals("b", JSONObject(GzipSource(recorded.body).buffer().readUtf8()).getString("a"))
        }
    }

    @Test
    fun connectionFailureIsCodeZero() {
        val server = MockWebServer().apply { start() }
        val url = server.url("/").toString()
        // Shutting the server down after its URL is read leaves an address that refuses
        // connections.
        server.shutdown()
        val client = FasterHttpClient.getOrCreate(context, moshi = AnalyticsTracker.moshi)

        val response = client.execute(FasterRequest(HttpMethod.GET, "v3/event"), url)

        assertEquals(0, response.code)
    }
}
