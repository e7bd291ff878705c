/*
 * Stores string key-value pairs in a dedicated SharedPreferences file and asks Android's
 * BackupManager to back it up whenever an entry changes. Availability is decided once, at
 * construction, from isAccountModificationBlocked. When it is blocked, neither the preferences nor
 * the manager exist, so every get returns null and write and remove do nothing. The instance
 * registers itself as the change listener, so each write or remove leads to a dataChanged call.
 */
package app.storage

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import device.info.isAccountModificationBlocked
import app.logging.FasterLogger

class BackupStorageService(private val context: Context) : KeyValueStorage<String>,
    SharedPreferences.OnSharedPreferenceChangeListener {
    private val preferences: SharedPreferences?
    private val backupEnabled: Boolean
    private val backupManager: BackupManager?

    init {
        // isBackupAvailable is a getter evaluated only here, so later changes to the account
        // restriction are not picked up by this instance.
        this.backupEnabled = this.isBackupAvailable
        if (backupEnabled) {
            backupManager = BackupManager(context)
            preferences =
                context.getSharedPreferences(BACKUP_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            preferences.registerOnSharedPreferenceChangeListener(this)
            FasterLogger.logDebug("Service loaded: Backup Storage")
        } else {
            backupManager = null
            preferences = null
            FasterLogger.logWarning("Service NOT loaded: Backup Storage")
        }
    }

    val isBackupEnabled: Boolean
        get() = this.backupEnabled

    val isBackupAvailable: Boolean
        get() = !context.isAccountModificationBlocked()

    override fun get(key: String): String? {
        synchronized(lock) {
            return preferences?.getString(key, null)
        }
    }

    override fun write(key: String, data: String) {
        synchronized(lock) {
            preferences?.edit()?.putString(key, data)?.apply()
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        FasterLogger.logInfo("Backup scheduled because backup data has changed")
        backupManager?.dataChanged()
    }

    override fun remove(key: String) {
        synchronized(lock) {
            preferences?.edit()?.remove(key)?.apply()
        }
    }

    companion object {
        private const val BACKUP_SHARED_PREFERENCES_NAME = "faster_backup_preferences"
        /**
         * The lock lives in the companion, so every instance shares it and access is serialized
         * across all of them.
         */
        private val lock = Any()
    }
}
