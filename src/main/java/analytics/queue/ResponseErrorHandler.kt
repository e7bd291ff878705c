/*
 * Reads a response body as a JSON object and, if it has a non-empty "errors" array, writes one
 * warning listing each entry's message with fixed prefixes removed. A blank body, unparsable JSON,
 * or a missing or empty array ends silently.
 */
package analytics.queue

import app.logging.FasterLogger
import errors.ParseError
import app.http.HttpResponse
import com.squareup.moshi.Moshi

internal class ResponseErrorHandler(private val logger: FasterLogger = FasterLogger) : RequestHandler {
    override fun handle(response: HttpResponse) {
        val responseBody = response.body

        if (responseBody.isNullOrBlank()) {
            return
        }

        val errorsList: ArrayList<*>
        try {
            val adapter =
                (
                    response.moshi
                        ?: Moshi.Builder().build()
                ).adapter(Map::class.java)

            val json =
                adapter.fromJson(
                    response.body
                        ?: throw ParseError("Response body should not be null"),
                ) ?: throw ParseError("Error while parsing auth session json")

            errorsList = (json as Map<String, Any>)["errors"] as? ArrayList<*> ?: return

            if (errorsList.isEmpty()) {
                return
            }
        } catch (e: Exception) {
            return
        }

        val logs = ArrayList<String?>()
        for (errorData in errorsList) {
            val errorJson = errorData as Map<String, Any>
            val message = errorJson["message"] as String?
            val pureMessage = message?.replace("Event type ", "")?.replace("Invalid event:\n  - ", "")
            // Entries with no message are left out of the warning.
            if (pureMessage != null) {
                logs.add(pureMessage)
            }
        }

        logger.logWarning(".\n\n### WARNING --- Invalid Events --- WARNING ###\n\n $logs \n\n")
    }
}
