/*
 * Supplies the app's version name, which is empty when the package has none, and the OS release
 * string.
 */
package app.info

import android.content.Context
import android.os.Build
import device.info.getPackageInfo

object AppInfo {
    fun getVersionName(context: Context): String = context.getPackageInfo().versionName.orEmpty()

    val osRelease: String = Build.VERSION.RELEASE
}
