package config.settings

import analytics.FasterAnalytics
import app.analytics.model.Event
import app.remoteconfig2.RemoteConfigSettings
import java.util.Collections

/**
 * The state remote config shares between its use cases: settings, user, analytics, and the events
 * made before analytics was attached.
 */
class InternalConfigSettings(val settings: RemoteConfigSettings, userId: String? = null) {
    /**
     * Volatile so a user or analytics set on one thread is seen by fetches on another. Nothing
     * locks across a read and a later write.
     */
    @Volatile
    private var currentUserId: String? = userId

    @Volatile
    private var analytics: FasterAnalytics? = null

    /**
     * Each call on this list is synchronized, but iterating the list returned by getCachedEvents
     * needs a synchronized block on it.
     */
    private val cachedEvents: MutableList<Event> = Collections.synchronizedList(mutableListOf())

    fun getUserId(): String? = currentUserId

    fun setUserId(userId: String) {
        currentUserId = userId
    }

    fun getAnalytics(): FasterAnalytics? = analytics

    fun setAnalytics(fasterAnalytics: FasterAnalytics) {
        analytics = fasterAnalytics
    }

    fun getCachedEvents(): MutableList<Event> = cachedEvents
}
