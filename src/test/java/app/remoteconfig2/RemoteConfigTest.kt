/*
 * Tests RemoteConfigImpl end to end against ReplacementServer, a local server that answers from
 * the `data` JSON, which tests edit between fetches. start builds the instance and waits on its
 * Deferred. fetchNow sends a fetch with a custom "tier" context and turns the outcome into a
 * Result, and read goes through getSchema using the test parser. The tests show that fetched
 * schemas stay hidden until activate, that stored schemas are read by a new instance, and that
 * failed fetches leave activated values in place. Fetch results and schema reads are sent as
 * analytics events, which the server receives on "v3/event" once the WorkManager request job runs.
 */
package app.remoteconfig2

import analytics.AnalyticsOptions
import analytics.FasterAnalytics
import androidx.work.WorkManager
import app.session.SdkConfiguration
import cache.ConfigCacheImpl
import config.events.ConfigEventSender
import config.model.RemoteConfig
import config.settings.InternalConfigSettings
import faster.server.ReplacementServer
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.SharedPreferencesService
import support.hostMetaData
import support.idleUntil
import support.resetSingletons

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * "home" carries an integer, a decimal, a boolean, a nested map and a list to check value
     * types; "promo" is the schema one test removes.
     */
    private val data = JSONObject(
        """{"applications": {"app-key": {"secret": "app-secret"}}, "schemas": {
             "home": {"schemaValues": {"title": "Hi", "count": 3, "ratio": 0.5, "on": true,
                      "nested": {"a": 1, "b": [1, 2.5]}, "list": ["x", "y"]},
                      "conditionId": "c1", "conditionName": "gold users", "updatedAt": "2026-01-01T00:00:00.000Z"},
             "promo": {"schemaValues": {"banner": "sale"}, "conditionId": "c2", "updatedAt": "2026-01-02T00:00:00.000Z"}}}"""
    )
    private val server = ReplacementServer(data)
    private val cache = ConfigCacheImpl()

    /**
     * Ignores clasz and builds a HashMap from the top-level keys to the values org.json yields.
     * That is why read returns "count" as Int 3, while the cache holds 3L.
     */
    private val parser = object : JsonParser {
        @Suppress("UNCHECKED_CAST")
        override fun <T> fromJson(clasz: Class<T>, jsonValue: String): T =
            JSONObject(jsonValue).let { json -> HashMap(json.keys().asSequence().associateWith { json.get(it) }) } as T
    }

    @Before
    fun setUp() {
        resetSingletons()
        // server.start returns its URL, and hostMetaData points the SDK at it.
        hostMetaData(server.start())
    }

    @After
    fun tearDown() = server.close()

    private fun start(settings: RemoteConfigSettings = RemoteConfigSettings(5_000, configCache = cache, fasterCustomGetSchemaSerialization = parser)): RemoteConfigApi {
        val deferred = runBlocking { RemoteConfigImpl.getInstance(context, settings) }
        idleUntil { deferred.isCompleted }
        return runBlocking { deferred.await() }
    }

    private fun RemoteConfigApi.fetchNow(): Result<Unit> {
        val deferred = fetch(null, mapOf("tier" to "gold"))
        idleUntil { deferred.isCompleted }
        // runCatching turns an exception from await into a failed Result instead of failing the
        // test.
        return runCatching { runBlocking { deferred.await() } }
    }

    private fun RemoteConfigApi.read(name: String) = getSchema(name, HashMap::class.java)

    private fun analytics() = FasterAnalytics.FasterAnalyticsBuilder.create(SdkConfiguration(60_000), AnalyticsOptions())
        .configure(context, false, Level.OFF).build()

    /** The events of that type the server received, once there are as many as expected. */
    private fun events(type: String, expected: Int): List<JSONObject> {
        // Flattens the "events" arrays of every batch the server got on "v3/event" and keeps only
        // those of the given type.
        fun received() = server.received("v3/event").flatMap { request ->
            val list = request.json().getJSONArray("events")
            (0 until list.length()).map { list.getJSONObject(it) }
        }.filter { it.getString("type") == type }
        // Runs the request job on every poll so queued events get sent. The sleep and the last run
        // let any surplus event arrive, so size assertions catch duplicates.
        idleUntil {
            WorkManager.getInstance(context).runNow("faster_analytics_requests")
            received().size >= expected
        }
        Thread.sleep(200)
        WorkManager.getInstance(context).runNow("faster_analytics_requests")
        return received()
    }

    @Test
    fun fetchIsInvisibleUntilActivateAndKeepsTheValueTypes() {
        val remoteConfig = start()
        assertTrue(remoteConfig.fetchNow().isSuccess)
        // The fetch succeeded, yet nothing is readable before activate.
        assertNull(remoteConfig.read("home"))

        remoteConfig.activate()
        // The cache keeps whole numbers as Long and decimals as Double, inside nested maps and
        // lists too, e.g. [1, 2.5] becomes [1L, 2.5].
        val values = cache.get("home")!!.schemaValues
        assertEquals("Hi", values["title"])
        assertEquals(3L, values["count"])
        assertEquals(0.5, values["ratio"])
        assertEquals(true, values["on"])
        assertEquals(mapOf("a" to 1L, "b" to listOf(1L, 2.5)), values["nested"])
        assertEquals(listOf("x", "y"), values["list"])
        assertEquals(3, remoteConfig.read("home")!!["count"])

        val body = server.received("v2/schemas").single().json()
        assertEquals("gold", body.getJSONObject("context").getJSONObject("custom").getString("tier"))
    }

    @Test
    fun aNewStartReadsTheStoredSchemasWithoutFetching() {
        // The first instance fetches once. After the reset, a new instance with an empty cache
        // reads "promo" without calling activate, and the server has still seen only one schemas
        // request.
        start().fetchNow()

        resetSingletons()
        val remoteConfig = start(RemoteConfigSettings(5_000, configCache = ConfigCacheImpl(), fasterCustomGetSchemaSerialization = parser))
        assertEquals("sale", remoteConfig.read("promo")!!["banner"])
        assertEquals(1, server.received("v2/schemas").size)
    }

    @Test
    fun cleanupDropsASchemaTheServerStoppedSending() {
        val remoteConfig = start()
        remoteConfig.fetchNow()
        // The server stops sending "promo"; it disappears after the next fetch and activate, and
        // the loop repeats activate until it has.
        data.getJSONObject("schemas").remove("promo")
        remoteConfig.fetchNow()

        idleUntil { remoteConfig.activate(); remoteConfig.read("promo") == null }
        assertEquals("Hi", remoteConfig.read("home")!!["title"])
    }

    @Test
    fun failedFetchesKeepTheActivatedValuesAndAreTrackedWhenAnalyticsComes() {
        start().apply { fetchNow(); activate() }
        // The first answer comes after 2 s, which with 300 passed to the settings makes the fetch
        // fail; the second answer is a 500.
        MockWebServer().use { slow ->
            slow.enqueue(MockResponse().setBody("{}").setBodyDelay(2, TimeUnit.SECONDS))
            slow.enqueue(MockResponse().setResponseCode(500))
            resetSingletons()
            // Reuses the cache that earlier activated "home", so its value is still readable after
            // both failures.
            val remoteConfig = start(RemoteConfigSettings(300, slow.url("/").toString(), cache, fasterCustomGetSchemaSerialization = parser))

            assertTrue(remoteConfig.fetchNow().isFailure)
            assertTrue(remoteConfig.fetchNow().isFailure)
            remoteConfig.activate()
            assertEquals("Hi", remoteConfig.read("home")!!["title"])

            // Analytics is set only after the failures, yet both failed fetches are still
            // reported, each with success false.
            remoteConfig.setAnalytics(analytics())
            val fetches = events("faster_rc_fetch", 2)
            assertEquals(2, fetches.size)
            assertTrue(fetches.all { !it.getJSONObject("dimensions").getBoolean("success") })
        }
    }

    @Test
    fun configUsedOncePerSessionConditionAndUpdate() {
        val remoteConfig = start()
        val analytics = analytics()
        remoteConfig.setAnalytics(analytics)
        remoteConfig.fetchNow()
        remoteConfig.activate()
        // Two reads of the same schema produce only one config_used event.
        remoteConfig.read("home")
        remoteConfig.read("home")
        assertEquals(1, events("config_used", 1).size)
        assertEquals(1, events("faster_rc_fetch", 1).size)

        // After the tracker reset, the same read is tracked again, and the second event carries
        // the condition name.
        analytics.tracker.reset()
        remoteConfig.read("home")
        val used = events("config_used", 2)
        assertEquals(2, used.size)
        assertEquals("gold users", used[1].getJSONObject("dimensions").getString("conditionName"))
    }

    @Test
    fun inactiveOrUnsampledConfigsAreNotTracked() {
        val preferences = SharedPreferencesService(context)
        // Built with no analytics and default settings, so only the preference and sampling checks
        // are exercised.
        val sender = ConfigEventSender(preferences, null, InternalConfigSettings(RemoteConfigSettings(null)))
        val config = RemoteConfig("home", "c1", "gold users", "u", "f", null, null)

        // With no stored active set the config counts as active; a stored set that does not list
        // it makes it inactive.
        assertTrue(sender.isConfigActive(config))
        context.getSharedPreferences("faster_remote_config", 0).edit().putStringSet("activeConfigsKey", setOf("other")).commit()
        assertFalse(sender.isConfigActive(config))

        // A sampling rate of 0.0 is never sampled, and 1.0 always is.
        assertFalse(sender.isSampled(config.copy(samplingRate = 0.0)))
        assertTrue(sender.isSampled(config.copy(samplingRate = 1.0)))
    }
}
