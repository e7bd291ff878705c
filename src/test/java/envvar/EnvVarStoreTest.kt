/*
 * Tests EnvVarStore against ReplacementServer, which answers from the `data` JSON. The app key has
 * two variable sets: one limited to systemVersion "0" and one with no limit. The tests expect only
 * the unlimited one's "API" and "MODE". fetch yields a Deferred that resolves to true on success.
 * Stored values survive resetSingletons and stay in place when a fetch is refused or fails.
 */
package envvar

import faster.server.ReplacementServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.hostMetaData
import support.resetSingletons

@RunWith(RobolectricTestRunner::class)
class EnvVarStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val data = JSONObject(
        """{"applications": {"app-key": {"secret": "app-secret", "envVars": [
             {"systemVersion": "0", "values": {"API": "old-os"}},
             {"values": {"API": "https://api", "MODE": "blue"}}]}}}"""
    )
    private val server = ReplacementServer(data)
    private lateinit var url: String

    @Before
    fun setUp() {
        resetSingletons()
        url = server.start()
        hostMetaData(url)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun fetchStoresTheVariablesForTheNextStart() = runBlocking {
        assertTrue(EnvVarStore.create(context).fetch().await())
        // Replaces the unlimited set's values with only "API". After the next fetch "MODE" is
        // gone, so a fetch replaces the stored variables instead of merging them.
        data.getJSONObject("applications").getJSONObject("app-key").getJSONArray("envVars")
            .getJSONObject(1).put("values", JSONObject().put("API", "https://api2"))
        assertTrue(EnvVarStore.create(context).fetch().await())

        resetSingletons()
        assertEquals(mapOf("API" to "https://api2"), EnvVarStore.create(context).getAll())
        // The request carries the application key and an app-version parameter in its query.
        val query = server.received("v1").last().path
        assertTrue(query, query.contains("X-fstr-application-key=app-key") && query.contains("app-version="))
    }

    @Test
    fun aRefusedOrFailedFetchKeepsTheStoredVariables() = runBlocking {
        assertTrue(EnvVarStore.create(context).fetch().await())

        resetSingletons()
        // The server does not know this key, so the fetch resolves to false.
        hostMetaData(url, key = "unknown-key")
        assertFalse(EnvVarStore.create(context).fetch().await())

        resetSingletons()
        // With the server closed the fetch fails, and the values from the first fetch remain.
        server.close()
        hostMetaData(url)
        val store = EnvVarStore.create(context)
        assertFalse(store.fetch().await())
        assertEquals(mapOf("API" to "https://api", "MODE" to "blue"), store.getAll())
    }
}
