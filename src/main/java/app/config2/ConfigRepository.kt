package app.config2

import app.fetch.FetchResult
import app.listener.ConfigListener
import payload.ConfigData
import java.util.concurrent.ConcurrentSkipListSet

interface ConfigRepository {

    /** Fetches the configuration. */
    suspend fun fetchConfig(): FetchResult

    /**
     * Updates the configuration.
     *
     * @param config The new configuration to set.
     */
    fun setConfig(config: ConfigData)

    /**
     * Returns the current configuration.
     *
     * @return The current ConfigData.
     */
    fun getConfig(): ConfigData

    /**
     * The listener set is a concurrent sorted set, so callers may iterate it while listeners are
     * added or removed.
     */
    fun getListeners(): ConcurrentSkipListSet<ConfigListener>
}
