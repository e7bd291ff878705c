package settings

import ml.CoroutineScope
import ml.Job
import ml.launch
import og.InternalConfigSettings
import re.FasterSdk
import se.FasterAnalytics

class SettingUseCaseImpl(
    private val settings: InternalConfigSettings,
    private val scope: CoroutineScope = FasterSdk.get().scope
) : SettingsUseCase {

    override fun setUserId(userId: String) {
        settings.setUserId(userId)
    }

    override fun setAnalytics(fasterAnalytics: FasterAnalytics) {
        // The cache is flushed only on the first analytics assignment; later assignments just
        // replace it.
        if (settings.getAnalytics() == null) {
            settings.setAnalytics(fasterAnalytics)
            sendEventCache()
        } else {
            settings.setAnalytics(fasterAnalytics)
        }
    }

    // Sends the events cached before analytics was available, then clears the cache
    fun sendEventCache(): Job {
        return scope.launch(FasterSdk.get().dispatchers.io) {
            // Locking on this instance keeps two flushes from sending the same events twice.
            synchronized(this@SettingUseCaseImpl) {
                if (settings.getCachedEvents().isNotEmpty()) {
                    settings.getCachedEvents().forEach { event ->
                        settings.getAnalytics()?.eventSender?.send(event)
                    }
                    // Cleared after sending; if analytics is null here the events are dropped
                    // unsent.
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
