// STAND-IN for Google Play services (not served on Maven Central): this machine has no Play
// services, so every check answers that they are missing.
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    /**
     * This is a fixed answer, while the real check reports the device's state.
     */
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SERVICE_MISSING

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
