/*
 * Stores each key as a text file in the app's private filesDir, reading it as UTF-8 and turning
 * read failures into null after logging them. checkAvailability always returns true, so isEnabled
 * is always true and StorageProvider never falls back from INTERNAL to SHARED.
 */
package app.storage

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import app.logging.FasterLogger

class InternalStorageService(private val context: Context) : KeyValueStorage<String> {

    private val enabled: Boolean

    init {
        this.enabled = this.checkAvailability()
        FasterLogger.logDebug("Service loaded: Internal Storage")
    }

    fun isEnabled(): Boolean {
        return this.enabled
    }

    fun checkAvailability(): Boolean {
        FasterLogger.logVerbose("Service: Internal Storage has permission to perform operations")
        return true
    }

    override fun get(key: String): String? {
        try {
            return File(context.filesDir, key).readText(Charsets.UTF_8)
        } catch (e: FileNotFoundException) {
            FasterLogger.logWarning("File ${context.filesDir}/$key not found in internal storage", e)
        } catch (e: Exception) {
            FasterLogger.logError("Error while trying to read ${context.filesDir}/$key file on internal storage", e)
        }
        return null
    }

    override fun write(key: String, data: String) {
        try {
            // No directories are created, so a key with a missing parent folder fails with an
            // IOException that is only logged.
            File(this.context.filesDir, key).writeText(data)
        } catch (e: IOException) {
            FasterLogger.logError("Error while writing to ${context.filesDir}/$key file on internal storage", e)
        }
    }

    override fun remove(key: String) {
        // Deleting a missing file returns false, which is ignored.
        File(context.filesDir, key).delete()
    }

}
