package redaction

import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import app.http.HttpResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import org.json.JSONObject

class SensitiveDataRedactor {

    private val moshi: Moshi by lazy { Moshi.Builder().build() }

    @Suppress("NAME_SHADOWING")
    fun redact(json: String?): String {
        json?.let { json ->
            var redact = json
            SensitiveKeys.keys.forEach { key ->
                redact = redact.maskObjectValueOf(key)
                // Object values are masked first so the plain-value pass does not cut a nested
                // object at its first comma.
                redact = redact.maskValueOf(key)
            }
            // Null input throws instead of returning, so callers must pass a body.
            return redact
        } ?: throw IllegalArgumentException("fail remove sensitive data")
    }

    fun redactRequest(request: FasterRequest): String {
        return runCatching {
            val adapter = moshi.adapter<Map<String, Any>>(
                Types.newParameterizedType(
                    Map::class.java,
                    String::class.java, Any::class.java
                )
            )
            // Any serialization or masking failure yields an error message string instead of
            // throwing.
            redact(adapter.toJson(request.toMap()))
        }.fold(
            onSuccess = { it },
            onFailure = { "fail clear sensitive data for request-v1 [${it.message}]" }
        )
    }

    fun redactResponse(response: HttpResponse): String {
        return runCatching {
            // A null body becomes the text "null", which fails JSON parsing and falls to the
            // failure message.
            JSONObject(redact("${response.body}"))
                .put("code", response.code)
                .toString()
        }.fold(
            onSuccess = { it },
            onFailure = { "fail clear resp: code[${response.code}] - [${it.message}]" }
        )
    }

    // Replaces the nested object value of the key (first match only)
    private fun String.maskObjectValueOf(sensitiveKey: String): String {
        // Matches an object of at most one nested level, ending at its own closing brace.
        val match = Regex("\"$sensitiveKey\":(\\{[^{}]*(?:\\{[^{}]*\\}[^{}]*)*\\})").find(this) ?: return this
        return this.replaceRange(match.groups[1]!!.range, "\"SENSITIVE_DATA\"")
    }

    // Replaces every plain value of the key
    private fun String.maskValueOf(sensitiveKey: String): String {
        val matches = Regex("\"$sensitiveKey\":(\".*?\"|.*?)[,})]").findAll(this)
        var redact = this
        // Replaced from the last match back, so the earlier matches' positions still hold.
        for (match in matches.toList().asReversed()) {
            redact = redact.replaceRange(match.groups[1]!!.range, "\"SENSITIVE_DATA\"")
        }
        return redact
    }

}
