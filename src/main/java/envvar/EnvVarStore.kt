package envvar

import analytics.core.AnalyticsTracker
import android.content.Context
import app.config2.ConfigRepositoryImpl
import app.envvars.FetchEnvVariablesUseCase
import app.sdk.ScopeManager
import http.FasterHttpClient
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * The environment variables of the host app: fetched from their server and kept between starts.
 */
class EnvVarStore private constructor(private val useCase: FetchEnvVariablesUseCase) {

    /**
     * Completes with whether the fetch succeeded; a failed fetch keeps what was stored.
     */
    fun fetch(): Deferred<Boolean> =
        ScopeManager.init().let { it.scope.async(it.dispatcherProvider.io()) { useCase.execute() } }

    /**
     * Does not wait for a running fetch(); await that first to get fresh values.
     */
    fun getAll(): Map<String, String> = useCase.getConfig().values

    companion object {
        /**
         * Takes the Moshi from AnalyticsTracker, so env vars and analytics parse with the same
         * adapters.
         */
        fun create(context: Context): EnvVarStore {
            val httpClient = FasterHttpClient.getOrCreate(context, moshi = AnalyticsTracker.moshi)
            return EnvVarStore(FetchEnvVariablesUseCase(ConfigRepositoryImpl(context, httpClient, AnalyticsTracker.moshi)))
        }
    }
}
