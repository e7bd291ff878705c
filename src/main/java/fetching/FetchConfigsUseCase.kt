/*
 * Builds a fetch body from app version, device, location, user, device id and custom context, then
 * posts it to the schemas path under a timeout. The response is parsed into schemas, which are
 * stored in two tables: the schema rows, and their values as typed text. Every attempt, failed or
 * not, is reported to the event sender with its duration, body size and success before any
 * exception is thrown. Nothing here makes the stored schemas visible; that takes activation.
 */
package fetching

import android.content.Context
import android.os.Build
import android.os.SystemClock
import app.info.AppInfo
import app.sdk.ScopeManager
import app.sdk.SdkConfig
import com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body.SchemaAllocationUnitBody
import com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body.SchemaContextBody
import com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body.SchemaFetchBody
import com.drabeza.faster.sdk.remoteconfigv2.data.api.model.response.SchemaDataResponse
import com.drabeza.faster.sdk.remoteconfigv2.data.api.model.response.SchemaResponse
import com.drabeza.faster.sdk.remoteconfigv2.data.database.RemoteConfigDatabase
import com.drabeza.faster.sdk.remoteconfigv2.data.entities.SchemaData
import com.drabeza.faster.sdk.remoteconfigv2.data.entities.SchemaValue
import com.drabeza.faster.sdk.remoteconfigv2.domain.model.moshi.NumberJsonAdapter
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import com.squareup.moshi.Moshi
import config.events.ConfigEventSender
import config.settings.InternalConfigSettings
import geo.GeoLocation
import http.HttpClient
import http.HttpMethod
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import sdk.shared.core.common.util.DateFormat
import java.io.IOException
import java.util.Date

/**
 * Fetches the schemas from the remote config server and stores them; what is stored becomes
 * visible only once activated.
 */
class FetchConfigsUseCase internal constructor(
    private val appContext: Context,
    private val settings: InternalConfigSettings,
    private val database: RemoteConfigDatabase,
    private val eventSender: ConfigEventSender,
    private val httpClient: HttpClient,
    private val moshi: Moshi,
) {
    /**
     * Moshi's toJsonValue returns Any?, and the request body needs a Map, so the cast is
     * unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun execute(location: GeoLocation?, context: Map<String, String>) {
        // deviceId stays null until analytics has been attached to the settings, and userId stays
        // null until one is given.
        val body = SchemaFetchBody(
            context = SchemaContextBody(
                appVersion = AppInfo.getVersionName(appContext),
                latitude = location?.latitude,
                longitude = location?.longitude,
                deviceModel = Build.MODEL,
                manufacturer = Build.MANUFACTURER,
                systemVersion = AppInfo.osRelease,
                custom = context,
            ),
            allocationUnit = SchemaAllocationUnitBody(
                userId = settings.getUserId(),
                deviceId = settings.getAnalytics()?.deviceManager?.device()?.id?.toString(),
            ),
        )
        // The body is sent as a generic map made from the typed body, so field names follow the
        // Moshi adapter of SchemaFetchBody.
        val request = FasterRequest(
            HttpMethod.POST,
            PATH,
            body = moshi.adapter(SchemaFetchBody::class.java).toJsonValue(body) as Map<String, Any>,
        )
        // elapsedRealtime is monotonic, so changes to the wall clock do not skew the reported
        // duration.
        val start = SystemClock.elapsedRealtime()
        val response = try {
            // Uses the timeout from the settings, else 10 seconds. When it expires, the response
            // is null and is reported as a failure below.
            withTimeout(settings.settings.defaultTimeoutInMillis ?: DEFAULT_TIMEOUT_MILLIS) {
                // The HTTP call runs as an async in the ScopeManager's scope, and this coroutine
                // waits for its result.
                ScopeManager.init().scope.async { httpClient.execute(request, baseUrl()) }.await()
            }
        } catch (e: TimeoutCancellationException) {
            null
        }
        // A status outside 200..299, a missing body and a parse exception all leave schemas null.
        // For example, a 404 ends in "Remote config fetch failed: 404", and a timeout ends in
        // "...: timeout".
        val schemas = response?.takeIf { it.code in 200..299 }?.body
            ?.let { runCatching { parse(it) }.getOrNull() }
        // Size is null when there is no response or no body; success means parsed schemas exist,
        // even an empty list.
        eventSender.trackRequest(SystemClock.elapsedRealtime() - start, response?.body?.length, schemas != null)
        // The exception is raised only after tracking, so callers must catch IOException and
        // nothing is written on failure.
        if (schemas == null) throw IOException("Remote config fetch failed: ${response?.code ?: "timeout"}")

        // Schema rows are written first, then all values of all schemas flattened into one list.
        database.configDao().insertSchemas(schemas.map { it.toSchemaData() })
        database.settingsDao().insertValues(schemas.flatMap { it.toSchemaValues() })
    }

    /**
     * Precedence: the custom base URL from settings, then the URL from SdkConfig, then the
     * built-in default.
     */
    private fun baseUrl(): String = settings.settings.customBaseUrl
        ?: SdkConfig.getOrCreate(appContext).remoteConfigUrl
        ?: DEFAULT_BASE_URL

    /**
     * Each entry becomes a schema named by its key and stamped with the fetch time.
     */
    private fun parse(json: String): List<SchemaResponse> {
        // A JSON null body gives an empty list rather than null. The fetch then counts as a
        // success and stores nothing.
        val response = moshi.adapter(SchemaDataResponse::class.java).fromJson(json) ?: return emptyList()
        val schemaAdapter = moshi.adapter(SchemaResponse::class.java)
        // Uses the server's fetchedAt when present, else the current time in the UTC pattern of
        // DateFormat. Each schema of this response gets the same stamp.
        val fetchedAt = response.fetchedAt ?: DateFormat.formatter().format(Date())
        // Entries whose value Moshi reads as null are dropped. The map key, not anything in the
        // value, becomes the schema name.
        return response.data.mapNotNull { (name, value) ->
            schemaAdapter.fromJsonValue(value)?.apply {
                schemaName = name
                this.fetchedAt = fetchedAt
            }
        }
    }

    /**
     * Arguments are positional, so their order must match the SchemaData constructor.
     */
    private fun SchemaResponse.toSchemaData() = SchemaData(
        schemaName, conditionId, conditionName, variantId, variantName, experimentId, experimentName,
        allocationUnit, allocationType, updatedAt, fetchedAt,
    )

    /**
     * Each value is stored as text with a type tag. For example, "on" becomes a string, true
     * becomes "true" as a boolean, and 3.0 passes through wholeAsLong as 3 and is written as a
     * number. Maps and lists are written as JSON text with type json.
     */
    private fun SchemaResponse.toSchemaValues(): List<SchemaValue> =
        schemaValues.orEmpty().map { (key, value) ->
            when (value) {
                is String -> SchemaValue(schemaName = schemaName, key = key, value = value, type = TYPE_STRING)
                is Boolean -> SchemaValue(schemaName = schemaName, key = key, value = value.toString(), type = TYPE_BOOLEAN)
                is Number -> SchemaValue(
                    schemaName = schemaName, key = key, value = NumberJsonAdapter().toJson(wholeAsLong(value) as Number), type = TYPE_NUMBER,
                )
                else -> SchemaValue(
                    schemaName = schemaName, key = key, value = moshi.adapter(Any::class.java).toJson(value), type = TYPE_JSON,
                )
            }
        }

    /**
     * The TYPE constants are public because they are the tags stored beside each value for reading
     * it back.
     */
    companion object {
        const val TYPE_STRING = "string"
        const val TYPE_BOOLEAN = "boolean"
        const val TYPE_NUMBER = "number"
        const val TYPE_JSON = "json"
        private const val PATH = "v2/schemas"
        private const val DEFAULT_BASE_URL = "https://remote-config.example/"
        /**
         * The fallback in milliseconds when the settings give no timeout.
         */
        private const val DEFAULT_TIMEOUT_MILLIS = 10_000L

        /**
         * JSON keeps no difference between 2 and 2.0, so a whole number is read back as a Long.
         */
        fun wholeAsLong(value: Any?): Any? = when (value) {
            is Double -> if (value % 1.0 == 0.0 && value in -9.0E15..9.0E15) value.toLong() else value
            is Map<*, *> -> value.mapValues { wholeAsLong(it.value) }
            is List<*> -> value.map { wholeAsLong(it) }
            else -> value
        }
    }
}
