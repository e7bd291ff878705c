package device.info

import android.content.Context
import android.telephony.TelephonyManager
import app.logging.FasterLogger

/**
 * Any failure, including a missing telephony service, is logged and turned into null.
 */
internal fun Context.getNetworkOperatorName2(): String? = runCatching {
    getSystemService("phone").let { it as TelephonyManager }.networkOperatorName
}.onFailure {
    FasterLogger.logWarning("Could not recovery network operator name", it)
}.getOrNull()
