/*
 * Package manager helpers for the app's own package: application info with metadata, package info,
 * the version code as text and a metadata string. Lookup failures are logged. The info getters
 * rethrow them, while getVersionCode returns null.
 */
package device.info

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import app.logging.FasterLogger

internal fun Context.getApplicationInfoWithMetaData(): ApplicationInfo =
    try {
        packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA
        )
    } catch (e: Exception) {
        FasterLogger.logWarning("Could not recovery application info using package name $packageName")
        throw e
    }

internal fun Context.getVersionCode(): String? =
    try {
        // longVersionCode exists from API 28 and includes the major version bits; versionCode is
        // the older int form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getPackageInfo().longVersionCode.toString()
        } else {
            getPackageInfo().versionCode.toString()
        }
    } catch (e: Exception) {
        FasterLogger.logWarning("Could not recovery version code", e)
        null
    }

/**
 * Null when the app has no metadata bundle or the key is absent. Failures from
 * getApplicationInfoWithMetaData are not caught here.
 */
internal fun Context.getMetaData(key: String): String? =
    getApplicationInfoWithMetaData().metaData?.getString(key, null)

internal fun Context.getPackageInfo(): PackageInfo =
    try {
        packageManager.getPackageInfo(packageName, 0)
    } catch (e: Exception) {
        FasterLogger.logWarning("Could not recovery package info using package name $packageName")
        throw e
    }
