/*
 * Returns the network operator name from TelephonyManager; any failure, such as a failed cast, is
 * logged and gives null.
 */
package device.info

import android.content.Context
import android.telephony.TelephonyManager
import app.logging.FasterLogger

internal fun Context.getNetworkOperatorName(): String? = runCatching {
    (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
}.onFailure {
    FasterLogger.logWarning("Could not recovery network operator name", it)
}.getOrNull()
