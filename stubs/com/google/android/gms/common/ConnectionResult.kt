// STAND-IN for Google Play services: the two result codes the SDK compares.
package com.google.android.gms.common

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}
