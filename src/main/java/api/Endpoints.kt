package api

import http.HttpMethod

/**
 * The HTTP method of each events API call.
 */
object Endpoints {
    /**
     * Creating a device is a POST and updating one is a PUT; session snapshot and close are PUTs
     * as well.
     */
    fun deviceCreation() = HttpMethod.POST
    fun deviceUpdate() = HttpMethod.PUT
    val createSessionMethod = HttpMethod.POST
    val closeMethod = HttpMethod.PUT
    val snapshotMethod = HttpMethod.PUT
    val eventMethod = HttpMethod.POST
}
