/*
 * Decides when the use of a remote config is reported to analytics, and sends those events.
 * updateConfig compares the hash stored in shared preferences under the config's key with a
 * freshly built one. On a change it stores the new hash and tracks the config only if it is active
 * and sampled. Tracking builds a ConfigUsedEvent, hands it to sendEvent and then notifies the
 * optional listener. sendEvent logs the event directly, or queues it while analytics is absent.
 */
package config.events

import app.analytics.event.RemoteConfigFetchEvent
import app.analytics.model.Event
import config.listener.ConfigUsedListener
import config.model.RemoteConfig
import config.settings.InternalConfigSettings
import app.logging.FasterLogger
import storage.SharedPreferencesService
import util.random.RandomGenerator

internal class ConfigEventSender(
    private val sharedPreferences: SharedPreferencesService,
    private val configUsedListener: ConfigUsedListener?,
    private val internalConfigSettings: InternalConfigSettings
) {
    // Combines session, condition and update time, so a config is tracked again only when one of them changes.
    fun createConfigHash(config: RemoteConfig): String =
        getSessionId() + config.conditionId + config.updatedAt

    /**
     * Null when analytics, its tracker or the current session is missing; in the hash this null
     * becomes the text "null", so hashes made before and after a session exists differ.
     */
    fun getSessionId(): String? = internalConfigSettings.getAnalytics()?.tracker?.currentSession()?.id?.toString()

    fun saveConfigHash(config: RemoteConfig) {
        sharedPreferences.put(config.key, createConfigHash(config))
    }

    fun trackConfigUsed(config: RemoteConfig) {
        val event = ConfigUsedEvent(config).build()
        sendEvent(event)
        // The listener is called after the event is handed to sendEvent, and only when a listener
        // was supplied.
        this.configUsedListener?.onConfigUsed(config.key, config.conditionName)
    }

    fun updateConfig(config: RemoteConfig) {
        val currentHash = sharedPreferences[config.key]

        if (currentHash != createConfigHash(config)) {
            // The hash is saved before the active and sampling checks, so a config skipped by
            // either is not reconsidered until its hash changes.
            saveConfigHash(config)

            if (isConfigActive(config) && isSampled(config)) {
                trackConfigUsed(config)
            }
        }
    }

    fun trackRequest(latency: Long?, contentLength: Int?, success: Boolean) {
        val event = RemoteConfigFetchEvent(latency = latency, contentLength = contentLength, success = success).build()
        sendEvent(event)
    }

    fun isConfigActive(config: RemoteConfig): Boolean {
        val activeConfigs = sharedPreferences.allStrings("activeConfigsKey")
        // A missing or empty active set lets every config through; a set {"a"} tracks "a" and
        // skips "b".
        val isActive = activeConfigs.isNullOrEmpty() || activeConfigs.contains(config.key)

        if (!isActive) {
            FasterLogger.logInfo("Event skipped for config ${config.key} due event is not active")
        }

        return isActive
    }

    fun sendEvent(event: Event) {
        if (internalConfigSettings.getAnalytics() == null) {
            // Events are queued rather than dropped while analytics is not available.
            internalConfigSettings.getCachedEvents().add(event)
        } else {
            internalConfigSettings.getAnalytics()?.eventLogger?.log(event)
        }
    }

    fun isSampled(config: RemoteConfig): Boolean {
        // A missing rate counts as 1.0. With a rate of 0.25, a draw of 0.6 skips the event, while
        // a draw of 0.2 tracks it.
        val samplingRate = config.samplingRate ?: 1.0
        val randomValue = RandomGenerator.nextDouble(0.01, 1.0)

        return if (randomValue <= samplingRate) {
            true
        } else {
            FasterLogger.logInfo("Event skipped for config ${config.key} due event sampling $samplingRate is smaller than $randomValue")

            false
        }
    }
}
