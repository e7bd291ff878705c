/*
 * Google Play services helpers that fetch the advertising id and install an updated security
 * provider. Each runs only when Play services report SUCCESS, and errors are logged rather than
 * thrown.
 */
package device.info

import android.content.Context
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import app.logging.FasterLogger

/**
 * getAdvertisingIdInfo blocks and throws when called on the main thread; the catch turns that,
 * like any other error, into null.
 */
internal fun Context.getAdvertisingId(): String? = try {
    if (isPlayServicesAvailable()) fetchAdvertisingId() else null
} catch (e: Exception) {
    FasterLogger.logError("Fail while trying to get device advertising id", e)
    null
}

internal fun Context.installTlsSupport() {
    // The provider install runs only below API 22; newer releases skip it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
        try {
            if (isPlayServicesAvailable()) {
                ProviderInstaller.installIfNeeded(this)
            }

        } catch (e: Exception) {
            FasterLogger.logWarning(
                "Error while trying to install tls support via Google Play Services.",
                e
            )
        }
    }
}

internal fun Context.isPlayServicesAvailable(): Boolean =
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

private fun Context.fetchAdvertisingId() =
    AdvertisingIdClient.getAdvertisingIdInfo(this)
        ?.takeIf { !it.isLimitAdTrackingEnabled }
        ?.id
