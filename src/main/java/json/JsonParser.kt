/*
 * Parses JSON strings into a given class using adapters from the shared Moshi instance on
 * AnalyticsTracker; blank input returns null without parsing.
 */
package json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import analytics.core.AnalyticsTracker

class JsonParser {

    fun <T : Any> fromJson(json: String, classType: Class<T>): T? {
        return if (json.isNotBlank()) adapterFor(classType)?.fromJson(json) else null
    }

    fun <T : Any> adapterFor(classType: Class<T>): JsonAdapter<T>? {
        val type = Types.subtypeOf(classType)
        return AnalyticsTracker.moshi.adapter<T>(type)
    }
}
