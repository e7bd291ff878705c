/*
 * fetchConfig builds a request from the app version name, OS release, application key and
 * environment variable URL, and sends it through HttpClient. It then turns the response into a
 * FetchResult. setConfig and getConfig keep the values as a single JSON map string in a private
 * preferences file. Listeners are held in a concurrent set, which callers fill and read through
 * getListeners.
 */
package app.config2

import android.content.Context
import app.fetch.FetchResult
import app.info.ApiRequestBuilder
import app.info.AppInfo
import app.listener.ConfigListener
import app.logging.FasterLogger
import app.sdk.SdkConfig
import com.drabeza.faster.sdk.environmentvariables.infrastructure.response.EnvironmentVariablesResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import http.HttpClient
import payload.ConfigData
import java.util.concurrent.ConcurrentSkipListSet

/**
 * Fetches the environment variables from their server and keeps the last ones in shared
 * preferences, so they outlive a restart.
 */
internal class ConfigRepositoryImpl(
    private val context: Context,
    private val httpClient: HttpClient,
    moshi: Moshi,
) : ConfigRepository {
    private val preferences = context.getSharedPreferences("faster_env_vars", Context.MODE_PRIVATE)
    private val responseAdapter = moshi.adapter(EnvironmentVariablesResponse::class.java)
    private val valuesAdapter = moshi.adapter<Map<String, String>>(
        Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
    )
    /**
     * The set is ordered by identity hash code rather than equals. The same listener instance
     * added twice is therefore kept once, whatever its equals does.
     */
    private val listeners = ConcurrentSkipListSet<ConfigListener>(compareBy { System.identityHashCode(it) })

    /**
     * Only codes 200 to 299 are parsed. Any other code, including 0 for a call that failed
     * outright, gives FetchResult(null, false) with a warning. A missing body is parsed as an
     * empty string, which Moshi rejects, so it fails with an error log. A body of JSON null also
     * ends as failure.
     */
    override suspend fun fetchConfig(): FetchResult {
        val sdkConfig = SdkConfig.getOrCreate(context)
        val response = httpClient[
            ApiRequestBuilder.buildRequest(
                AppInfo.getVersionName(context),
                AppInfo.osRelease,
                sdkConfig.applicationKey,
                sdkConfig.envVarUrl,
            )
        ]
        if (response.code !in 200..299) {
            FasterLogger.logWarning("Environment variables fetch failed with code ${response.code}")
            return FetchResult(null, false)
        }
        return runCatching { responseAdapter.fromJson(response.body.orEmpty()) }
            .onFailure { FasterLogger.logError("Invalid environment variables response", it) }
            .getOrNull()
            ?.let { FetchResult(it.data, true) }
            ?: FetchResult(null, false)
    }

    override fun setConfig(config: ConfigData) {
        // apply updates the preferences in memory at once and writes to disk later. For example,
        // values {a=1} are stored as the string {"a":"1"}.
        preferences.edit().putString(KEY, valuesAdapter.toJson(config.values)).apply()
    }

    /**
     * Returns an empty map when nothing has been stored yet.
     */
    override fun getConfig(): ConfigData =
        ConfigData(preferences.getString(KEY, null)?.let { valuesAdapter.fromJson(it) } ?: emptyMap())

    override fun getListeners(): ConcurrentSkipListSet<ConfigListener> = listeners

    private companion object {
        const val KEY = "values"
    }
}
