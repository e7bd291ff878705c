/*
 * Session timing in milliseconds. The default of 300000 gives a checkInterval of 30000, and
 * construction throws below 10000.
 */
package app.session

class SdkConfiguration(val sessionInactivity: Long = 5 * 60 * 1000L) {
    val checkInterval = sessionInactivity / 10
    init {
        if (sessionInactivity < 10000L) {
            throw IllegalArgumentException("Session inactivity time to live must be greater or equal than minimum value: 10000")
        }
    }
}
