/*
 * Holds a millisecond timestamp taken from either the device clock or the NTP clock, and exposes
 * it as a Date.
 */
package analytics.core

import java.util.Date

sealed class SessionCheckpoint(private val initialTimestamp: Long) {

    data class Device(override val timestamp: Long) : SessionCheckpoint(timestamp)
    data class Ntp(override val timestamp: Long) : SessionCheckpoint(timestamp)

    abstract val timestamp: Long

    val date: Date
        get() = Date(timestamp)
}
