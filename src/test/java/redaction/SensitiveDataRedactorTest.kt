/*
 * Checks that SensitiveDataRedactor turns a request and a response into JSON strings. Values under
 * sensitive keys, nested ones included, become "SENSITIVE_DATA", while other fields keep their
 * values and types.
 */
package redaction

import app.http.HttpResponse
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import http.HttpMethod
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SensitiveDataRedactorTest {
    private val redactor = SensitiveDataRedactor()

    @Test
    fun masksSensitiveKeysInRequestAndResponse() {
        val request = FasterRequest(
            HttpMethod.POST, "v3/device",
            body = mapOf("email" to "a@b.c", "name" to "Ana", "geoPoint" to mapOf("latitude" to 1.5, "longitude" to 2.5)),
        )
        // The request's map body appears under "body" in the redacted JSON.
        val body = JSONObject(redactor.redactRequest(request)).getJSONObject("body")
        assertEquals("SENSITIVE_DATA", body.getString("email"))
        assertEquals("Ana", body.getString("name"))
        assertEquals("SENSITIVE_DATA", body.getJSONObject("geoPoint").getString("latitude"))

        // The response body's fields come out at the top level beside the status "code", and the
        // number id stays an int.
        val response = JSONObject(redactor.redactResponse(HttpResponse(200, """{"token":"abc","id":7}""", 5)))
        assertEquals("SENSITIVE_DATA", response.getString("token"))
        assertEquals(7, response.getInt("id"))
        assertEquals(200, response.getInt("code"))

        // A short value is masked at its key only, not wherever the same text stands.
        val short = JSONObject(redactor.redactResponse(HttpResponse(200, """{"cvv":1,"id":1,"n":"1"}""", 5)))
        assertEquals("SENSITIVE_DATA", short.getString("cvv"))
        // Here cvv's number 1 becomes the mask string, while id keeps the number 1 and n keeps the
        // string "1".
        assertEquals(1, short.getInt("id"))
        assertEquals("1", short.getString("n"))
    }
}
