/*
 * Serializes an x1_2 event to a JSON string through its forJsonPut result.
 */
package app.json

import app.braze.x1_2

object JsonHelper {

    fun toJsonString(appEvent: x1_2): String {
        return appEvent.forJsonPut().toString()
    }

}
