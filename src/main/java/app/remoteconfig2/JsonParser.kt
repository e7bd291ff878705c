/*
 * Contract for deserializing a JSON string into a requested class, which may throw JSONException.
 */
package app.remoteconfig2

import org.json.JSONException

interface JsonParser {
  @Throws(JSONException::class)
  fun <T> fromJson(clasz: Class<T>, jsonValue: String): T
}
