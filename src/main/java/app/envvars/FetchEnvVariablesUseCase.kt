/*
 * Fetches configuration values from a ConfigRepository, stores them back into it and passes the
 * values map to every listener the repository returns. execute drives that flow, and getConfig
 * reads whatever was last stored.
 */
package app.envvars

import app.config2.ConfigRepository
import app.fetch.FetchResult
import payload.ConfigData

/**
 * Use case to fetch environment variables from the source, persist them and notify the listeners.
 */
internal class FetchEnvVariablesUseCase(private val repository: ConfigRepository) {

    suspend fun execute(): Boolean {
        val environmentVariablesResponse: FetchResult = repository.fetchConfig()
        val variables = environmentVariablesResponse.values
        val environmentVariables = ConfigData(variables ?: emptyMap())

        // A null values map skips both storing and notifying, so the previous config stays in
        // place; an empty map still overwrites it.
        variables?.let {
            repository.setConfig(environmentVariables)
            notifyListeners(environmentVariables)
        }
        // The success flag comes from the fetch result alone, whether or not anything was stored.
        return environmentVariablesResponse.success
    }

    fun getConfig(): ConfigData {
        return repository.getConfig()
    }

    fun notifyListeners(environmentVariables: ConfigData) {
        repository.getListeners().forEach {
            it.onEnvVariablesChanged(environmentVariables.values)
        }
    }

}
