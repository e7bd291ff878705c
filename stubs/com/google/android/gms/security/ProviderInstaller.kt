// STAND-IN for Google Play services' security provider installer: Play services are missing.
package com.google.android.gms.security

import android.content.Context

object ProviderInstaller {
    /**
     * This always throws, while Play services throws GooglePlayServicesNotAvailableException when
     * it is missing.
     */
    @JvmStatic
    fun installIfNeeded(context: Context): Unit =
        throw IllegalStateException("Google Play services are missing")
}
