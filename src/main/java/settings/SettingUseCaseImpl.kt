/*
 * Applies user id and analytics changes to the shared settings. When analytics is set for the
 * first time, it replays the events cached in settings through the new event logger on an IO
 * coroutine, then empties the cache.
 */
package settings

import analytics.FasterAnalytics
import app.sdk.ScopeManager
import config.settings.InternalConfigSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SettingUseCaseImpl(
    private val settings: InternalConfigSettings,
    private val scope: CoroutineScope = ScopeManager.init().scope
) : SettingsUseCase {

    override fun setUserId(userId: String) {
        settings.setUserId(userId)
    }

    override fun setAnalytics(fasterAnalytics: FasterAnalytics) {
        // Only the first assignment, made while no analytics is stored, triggers the flush; later
        // calls just replace the instance.
        if (settings.getAnalytics() == null) {
            settings.setAnalytics(fasterAnalytics)
            sendEventCache()
        } else {
            settings.setAnalytics(fasterAnalytics)
        }
    }

    // Sends the events cached before analytics was available, then clears the cache
    fun sendEventCache(): Job {
        // The launched Job is returned so callers can wait for the flush to finish.
        return scope.launch(ScopeManager.init().dispatcherProvider.io()) {
            // Locking this instance stops concurrent flushes from this object from logging the
            // same events twice before the clear.
            synchronized(this@SettingUseCaseImpl) {
                if (settings.getCachedEvents().isNotEmpty()) {
                    settings.getCachedEvents().forEach { event ->
                        settings.getAnalytics()?.eventLogger?.log(event)
                    }
                    settings.getCachedEvents().clear()
                }
            }
        }
    }

    companion object {
        fun create(internalConfigSettings: InternalConfigSettings): SettingUseCaseImpl {
            return SettingUseCaseImpl(internalConfigSettings)
        }
    }

}
