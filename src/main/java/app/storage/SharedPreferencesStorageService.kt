/*
 * Stores string values in the private faster_local_preferences SharedPreferences file. write and
 * remove use apply, which updates memory at once and persists asynchronously, so a get right after
 * a write sees the new value. checkAvailability always returns true, which makes this service the
 * end of StorageProvider's fallback chain.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import app.logging.FasterLogger

class SharedPreferencesStorageService(context: Context) : KeyValueStorage<String> {
    private val preferences: SharedPreferences
    private val enabled: Boolean

    init {
        this.preferences =
            context.getSharedPreferences(LOCAL_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        this.enabled = this.checkAvailability()
        FasterLogger.logDebug("Service loaded: Shared Preferences")
    }

    override fun get(key: String): String? {
        // Returns null for keys that are absent.
        return preferences.getString(key, null)
    }

    val isEnabled: Boolean
        get() = this.enabled

    fun checkAvailability(): Boolean {
        FasterLogger.logVerbose("Service: Shared Preferences has permission to perform operations")
        return true
    }

    override fun write(key: String, data: String) {
        preferences.edit().putString(key, data).apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    companion object {
        private const val LOCAL_SHARED_PREFERENCES_NAME = "faster_local_preferences"
    }
}
