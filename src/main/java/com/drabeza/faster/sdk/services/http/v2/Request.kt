/*
 * Holds one HTTP request's method, path, optional body, priority (DISPOSABLE unless given) and
 * creation time (construction time unless given), and is read and written as JSON by
 * RequestJsonAdapter.
 */
package com.drabeza.faster.sdk.services.http.v2

import app.sdk.core.common.model.SdkModel
import app.sdk.core.common.services.http.model.HttpMethod
import app.sdk.core.common.services.http.model.RequestBody
import app.sdk.core.common.services.http.model.RequestPriority
import app.sdk.core.common.util.date.DateHandler
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class Request(
    val method: HttpMethod,
    val path: String,
    val body: RequestBody? = null,
    val priority: RequestPriority = RequestPriority.DISPOSABLE,
    val createdAt: Date = Date()
) : SdkModel {

    override fun toString(): String {
        // createdAt is printed in ISO 8601 form via DateHandler rather than as Date's default
        // text.
        val createdAtString = DateHandler.createISO8601DateFormat().format(createdAt)
        return "Request(method=$method, path=$path, body=${body?.toString()}, " +
            "priority=$priority, createdAt=$createdAtString)"
    }

}
