package com.drabeza.faster.sdk.services.http.v1

import com.squareup.moshi.JsonClass
import common.sanitize
import http.CachePriority
import http.HttpMethod
import sdk.shared.core.common.model.Payload
import sdk.shared.core.common.util.DateFormat
import java.util.Date

/**
 * createdAt defaults to construction time, so decoded requests keep their original time only when
 * the JSON has it.
 */
@JsonClass(generateAdapter = true)
data class FasterRequest(
  internal val method: HttpMethod,
  internal val path: String,
  override val headers: List<Pair<String, String>>? = null,
  override val body: Map<String, Any>? = null,
  internal val priority: CachePriority = CachePriority.DISPOSABLE,
  override val createdAt: Date = Date()
) : Payload {

  /**
   * The request as plain JSON values, headers as one object.
   */
  fun toMap(): Map<String, Any> = sanitize(
    mapOf(
      "method" to method.name,
      "path" to path,
      "headers" to headers?.toMap(),
      "body" to body,
      "priority" to priority.name,
      "createdAt" to createdAt
    )
  )

  // Headers are left out of the string form; the creation date is formatted.
  override fun toString(): String =
      "Request(method=$method, path=$path, body=${body?.toString()}, priority=$priority, createdAt=${DateFormat.formatter().format(createdAt)})"
}
