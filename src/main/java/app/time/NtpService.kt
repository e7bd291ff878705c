/*
 * Contract for sources of the current date, null when unavailable.
 */
package app.time

import java.util.Date

interface NtpService {
    fun getCurrentDate(): Date?
}
