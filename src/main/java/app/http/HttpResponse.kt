package app.http

import com.squareup.moshi.Moshi

/**
 * The answer of one HTTP call: code 0 means the call itself failed.
 */
data class HttpResponse(
    val code: Int,
    val body: String?,
    val duration: Long,
    val moshi: Moshi? = null,
)
