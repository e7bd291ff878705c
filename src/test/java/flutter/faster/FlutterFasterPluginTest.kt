/*
 * Tests the plugin's method handling through PluginHost, which sends a method name and JSON
 * arguments the way a Flutter app would. value reads a call's answer, and call returns every reply
 * as a list, such as an error's code, message and details. setUp initializes with a "tier" context
 * and logging off, and checks that init answers true. deliver runs the WorkManager request job
 * until the server has received something on a path, then returns the bodies as JSON. Remote
 * config goes through "v2/schemas" and env vars through "v1".
 */
package flutter.faster

import androidx.work.WorkManager
import faster.server.ReplacementServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.PluginHost
import support.hostMetaData
import support.idleUntil
import support.resetSingletons

/** The method calls a Flutter app makes, answered by the plugin over the replacement server. */
@RunWith(RobolectricTestRunner::class)
class FlutterFasterPluginTest {
    private val server = ReplacementServer(
        JSONObject(
            """{"applications": {"app-key": {"secret": "app-secret", "envVars": [{"values": {"API": "https://api", "MODE": "blue"}}]}},
                "schemas": {"home": {"schemaValues": {"title": "Hi", "count": 3}, "conditionId": "c1", "updatedAt": "2026-01-01"},
                    "nested": {"schemaValues": {"style": {"color": "red"}, "tags": ["a", 1]}, "conditionId": "c2", "updatedAt": "2026-01-01"}}}"""
        )
    )
    private lateinit var host: PluginHost

    @Before
    fun setUp() {
        resetSingletons()
        hostMetaData(server.start())
        host = PluginHost()
        // init must succeed before any other method, so it runs in setUp.
        assertEquals(true, host.value("init", """{"context": {"tier": "gold"}, "log": false}"""))
    }

    @After
    fun tearDown() = server.close()

    private fun deliver(path: String): List<JSONObject> {
        // Runs the request job on every poll, because queued requests reach the server only when
        // it runs.
        idleUntil {
            WorkManager.getInstance(RuntimeEnvironment.getApplication()).runNow("faster_analytics_requests")
            server.received(path).isNotEmpty()
        }
        return server.received(path).map { it.json() }
    }

    private fun lastFetch() = server.received("v2/schemas").last().json()

    @Test
    fun initRegistersTheDeviceWithItsSession() {
        val create = deliver("v3/device").single()
        assertEquals(host.value("getSessionId"), create.getString("sessionId"))
        // Before any fetch, env vars come back as an empty map and configs as null.
        assertEquals(emptyMap<String, String>(), host.value("getEnvVar"))
        assertNull(host.value("getConfig", """{"key": "home"}"""))
    }

    @Test
    fun getDeviceId() {
        assertEquals(deliver("v3/device").single().getString("deviceId"), host.value("getDeviceId"))
    }

    @Test
    fun getSessionId() {
        val id = host.value("getSessionId") as String
        // 36 characters, the length of a UUID in text form.
        assertEquals(36, id.length)
        assertEquals(id, deliver("v3/device").single().getString("sessionId"))
    }

    @Test
    fun logEventKeepsTheSupportedProperties() {
        // "o" is a nested object, and "l" needs a long because it exceeds Int.
        val arguments = """{"name": "purchase", "revision": 2,
            "properties": {"s": "x", "b": true, "i": 3, "l": 12345678901, "d": 1.5, "o": {"x": 1}}}"""
        assertEquals(true, host.value("logEvent", arguments))
        val request = deliver("v3/event").single()
        val event = request.getJSONArray("events").getJSONObject(0)
        assertEquals("purchase", event.getString("type"))
        assertEquals(host.value("getSessionId"), request.getString("sessionId"))
        val dimensions = event.getJSONObject("dimensions")
        // Every property except the object "o" is kept.
        assertEquals(listOf("b", "d", "i", "l", "s"), dimensions.keys().asSequence().sorted().toList())
        assertEquals(12345678901L, dimensions.getLong("l"))
    }

    @Test
    fun putPropertyAnswersAnErrorForAnUnsupportedType() {
        // "bad" holds a list with a null-valued map. The reply is an error that names the key and
        // echoes the value as details, and the other properties are still sent.
        val replies = host.call("putProperty", """{"properties": {"plan": "gold", "bad": [1, {"a": null}], "vip": true, "seats": 3}}""")
        assertEquals(listOf(listOf("error", "UNSUPPORTED_PROPERTY_TYPE", "Invalid value type of: bad", listOf(1, mapOf("a" to null)))), replies)
        // Waits for three requests on this path and reads the last.
        idleUntil { deliver("v3/device/").size == 3 }
        val properties = deliver("v3/device/").last().getJSONObject("properties")
        assertEquals("gold", properties.getString("plan"))
        assertEquals(3, properties.getInt("seats"))
        assertFalse(properties.has("bad"))
    }

    @Test
    fun setUserIdChangesTheSessionAndFetchesAgain() {
        assertEquals(true, host.value("setUserId", "user-42"))
        // A new user id sends a session request, and the fetch that follows carries it in
        // allocationUnit.
        assertEquals("user-42", deliver("v3/session/").single().getString("userId"))
        assertEquals("user-42", lastFetch().getJSONObject("allocationUnit").getString("userId"))
    }

    @Test
    fun setLocationIsSentWithTheSessionAndLaterFetches() {
        assertEquals(true, host.value("setLocation", """{"latitude": 1.5, "longitude": 2.5}"""))
        // A delta of 0.0 demands the exact value.
        assertEquals(2.5, deliver("v3/session/").single().getJSONObject("geoPoint").getDouble("longitude"), 0.0)
        host.value("fetch")
        assertEquals(1.5, lastFetch().getJSONObject("context").getDouble("latitude"), 0.0)
    }

    @Test
    fun setToken() {
        assertEquals(true, host.value("setToken", "push-token"))
        assertEquals("push-token", deliver("v3/device/").single().getString("firebaseToken"))
    }

    @Test
    fun resetClosesTheSessionAndBeginsANewOne() {
        val before = host.value("getSessionId")
        assertEquals(true, host.value("reset"))
        // Waits for the close request of the previous session before reading the new id.
        deliver("v3/session/$before/close")
        assertNotEquals(before, host.value("getSessionId"))
    }

    @Test
    fun setContextJoinsTheFetchContext() {
        // The argument is a key and value separated by a semicolon. The result joins the "tier"
        // given at init rather than replacing it.
        assertEquals(true, host.value("setContext", "plan;premium"))
        host.value("fetch")
        val custom = lastFetch().getJSONObject("context").getJSONObject("custom")
        assertEquals("premium", custom.getString("plan"))
        assertEquals("gold", custom.getString("tier"))
    }

    @Test
    fun fetchStoresAndActivates() {
        // The fetch is keyed by the device id, and getConfig reads the result with no separate
        // activate call.
        assertEquals(true, host.value("fetch"))
        assertEquals(host.value("getDeviceId"), lastFetch().getJSONObject("allocationUnit").getString("deviceId"))
        assertEquals("Hi", (host.value("getConfig", """{"key": "home"}""") as Map<*, *>)["title"])
    }

    @Test
    fun getConfig() {
        host.value("fetch")
        // Values come back as plain maps and lists, with 3 as an Int.
        assertEquals(mapOf("title" to "Hi", "count" to 3), host.value("getConfig", """{"key": "home"}"""))
        assertEquals(
            mapOf("style" to mapOf("color" to "red"), "tags" to listOf("a", 1)),
            host.value("getConfig", """{"key": "nested"}"""),
        )
        assertNull(host.value("getConfig", """{"key": "missing"}"""))
    }

    @Test
    fun getForcedConfigFetchesFirst() {
        // Each call fetches: two calls make two schema requests. A missing key gives an empty map
        // here, where getConfig gives null.
        assertEquals(mapOf("title" to "Hi", "count" to 3), host.value("getForcedConfig", """{"key": "home"}"""))
        assertEquals(emptyMap<String, Any>(), host.value("getForcedConfig", """{"key": "missing"}"""))
        assertEquals(2, server.received("v2/schemas").size)
    }

    @Test
    fun fetchEnvVar() {
        assertEquals(true, host.value("fetchEnvVar"))
        assertTrue(server.received("v1").single().path.contains("X-fstr-application-key=app-key"))
    }

    @Test
    fun getEnvVar() {
        host.value("fetchEnvVar")
        assertEquals(mapOf("API" to "https://api", "MODE" to "blue"), host.value("getEnvVar"))
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        // An unknown method gets a single notImplemented reply.
        assertEquals(listOf(listOf("notImplemented")), host.call("unknownMethod"))
    }
}
