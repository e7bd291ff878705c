/*
 * Stores each key as a text file under the public external "Faster" directory, in a subfolder
 * named after the app's package, and reads, writes and deletes those files directly. enabled is
 * computed once, at construction, and requires both storage permissions and a mounted medium. get,
 * write and remove don't consult it, so StorageProvider checks isEnabled before handing this
 * service out.
 */
package app.storage

import android.content.Context
import android.os.Environment
import device.info.hasPermission
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import app.logging.FasterLogger

class ExternalStorageService(private val context: Context) : KeyValueStorage<String> {
    private val enabled: Boolean
    private val directory: File
    private val basePath: String

    init {
        this.enabled = this.checkAvailability()
        this.directory = Environment.getExternalStoragePublicDirectory(ASSET_DIR_NAME)
        // For example, package com.example.app gives <public dir>/Faster/com.example.app; a key
        // containing slashes maps to nested subdirectories below that path.
        this.basePath = directory.toString() + "/" + context.packageName
        FasterLogger.logDebug("Service loaded: External Storage")
    }

    val isMounted: Boolean
        get() = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    val isEnabled: Boolean
        get() = this.enabled

    val hasPermissions: Boolean
        get() = context.hasPermission(
            "android.permission.READ_EXTERNAL_STORAGE"
        ) && context.hasPermission(
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )

    fun checkAvailability(): Boolean {
        if (this.hasPermissions && this.isMounted) {
            FasterLogger.logVerbose("Service: External Storage has permission to perform operations")
            return true
        }

        FasterLogger.logWarning("Service: External Storage has NOT permission to perform operations")
        return false
    }

    override fun get(key: String): String? {
        try {
            return File(basePath, key).readText(Charsets.UTF_8)
        } catch (e: FileNotFoundException) {
            // A missing file logs a warning and any other failure logs an error; both return null,
            // so callers can't tell absence apart from a read error.
            FasterLogger.logWarning("File $basePath/$key not found in external storage", e)
        } catch (e: Exception) {
            FasterLogger.logError("Error reading $basePath/$key file on external storage", e)
        }
        return null
    }

    override fun write(key: String, data: String) {
        try {
            val asset = File(this.basePath, key)
            // Creates basePath and any directories named in the key before writing; writeText then
            // encodes in UTF-8 by default.
            asset.parentFile.mkdirs()
            asset.writeText(data)
        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions reach the caller.
            FasterLogger.logError("Error while trying to write in $basePath/$key file on external storage", e)
        }
    }

    override fun remove(key: String) {
        // delete returns false when the file is absent; the result is ignored, so removing a
        // missing key does nothing.
        File(basePath, key).delete()
    }

    companion object {
        private const val ASSET_DIR_NAME: String = "Faster"
    }
}
