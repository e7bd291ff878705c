/*
 * Maps a request path to its response handler, or null when unmapped.
 */
package analytics.queue

class HandlerRegistry {

  fun findHandler(path: String): RequestHandler? {
    return when (path) {
      "v3/event" -> ResponseErrorHandler()
      else -> null
    }
  }

}
