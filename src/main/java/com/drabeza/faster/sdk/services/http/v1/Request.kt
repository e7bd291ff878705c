package com.drabeza.faster.sdk.services.http.v1

import com.squareup.moshi.JsonClass
import sdk.shared.core.common.http.request.model.HttpMethod
import sdk.shared.core.common.http.request.model.RequestPriority
import sdk.shared.core.common.model.Payload
import sdk.shared.core.common.util.DateFormat
import java.util.Date

/**
 * createdAt defaults to construction time, so decoded requests keep their original time only when
 * the JSON has it.
 */
@JsonClass(generateAdapter = true)
internal data class Request(
  internal val method: HttpMethod,
  internal val path: String,
  override val headers: List<Pair<String, String>>? = null,
  override val body: Map<String, Any>? = null,
  internal val priority: RequestPriority = RequestPriority.DISPOSABLE,
  override val createdAt: Date = Date()
) : Payload {

  // Headers are left out of the string form; the creation date is formatted.
  override fun toString(): String =
      "Request(method=$method, path=$path, body=${body?.toString()}, priority=$priority, createdAt=${DateFormat.formatter().format(createdAt)})"
}
