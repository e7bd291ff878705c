/*
 * Wraps one private preferences file of strings. put and remove use apply, so the write reaches
 * disk in the background while later reads here already see it.
 */
package storage

import android.content.Context

/**
 * Remote config's own preferences.
 */
class SharedPreferencesService(context: Context) {
    private val preferences = context.getSharedPreferences("faster_remote_config", Context.MODE_PRIVATE)

    operator fun get(key: String): String? = preferences.getString(key, null)

    fun put(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * Returns null when no string set is stored under the key.
     */
    fun allStrings(key: String): Set<String>? = preferences.getStringSet(key, null)

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
