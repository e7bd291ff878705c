/*
 * Saves the current session as JSON under one internal-storage key and reads it back. Each save
 * overwrites the session saved before it.
 */
package analytics.store

import app.storage.StorageProvider
import app.storage.StorageType
import com.drabeza.faster.sdk.analytics.model.Session
import com.squareup.moshi.Moshi

/**
 * Keeps the current session, so it outlives a restart of the app.
 */
internal class SessionStore(private val storage: StorageProvider, moshi: Moshi) {
    private val adapter = moshi.adapter(Session::class.java)

    /**
     * Returns null when nothing is stored or when the JSON fails to parse. The parse exception is
     * swallowed by runCatching.
     */
    fun load(): Session? =
        storage.getStorage(StorageType.INTERNAL).get(KEY)?.let { runCatching { adapter.fromJson(it) }.getOrNull() }

    fun save(session: Session) {
        storage.getStorage(StorageType.INTERNAL).write(KEY, adapter.toJson(session))
    }

    private companion object {
        const val KEY = "faster_session"
    }
}
