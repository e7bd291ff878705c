/*
 * The HTTP verbs. GET's name is used as the method of plain fetches.
 */
package http

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class HttpMethod { GET, PUT, POST, DELETE }
