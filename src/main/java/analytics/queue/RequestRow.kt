/*
 * Holds a queue row id, its rebuilt request and its optional handler.
 */
package analytics.queue

import com.drabeza.faster.sdk.services.http.v1.FasterRequest

data class RequestRow(val id: Long, val request: FasterRequest, val delegate: RequestHandler?)
