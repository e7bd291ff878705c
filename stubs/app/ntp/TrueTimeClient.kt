// STAND-IN for the NTP client library the SDK was built against: the NTP query itself is handed to
// commons-net. The time is the local clock corrected by the offset the server gave.
package app.ntp

import java.net.InetAddress
import java.util.Date
import org.apache.commons.net.ntp.NTPUDPClient

object TrueTimeClient {
    @Volatile
    private var offsetMillis: Long? = null

    fun builder() = Builder()

    fun isInitialized(): Boolean = offsetMillis != null

    fun now(): Date = Date(System.currentTimeMillis() + (offsetMillis ?: throw IllegalStateException("TrueTime is not initialized")))

    class Builder {
        private var host = "pool.ntp.org"
        private var port = 123
        private var timeoutMillis = 5_000
        private var rootDispersionMax = Float.MAX_VALUE

        fun withNtpHost(host: String) = apply { this.host = host }

        fun withLoggingEnabled(enabled: Boolean) = this

        fun withPort(port: Int) = apply { this.port = port }

        fun withConnectionTimeout(timeoutMillis: Int) = apply { this.timeoutMillis = timeoutMillis }

        fun withRootDispersionMax(max: Float) = apply { rootDispersionMax = max }

        fun initialize() {
            val client = NTPUDPClient()
            client.setDefaultTimeout(java.time.Duration.ofMillis(timeoutMillis.toLong()))
            try {
                val info = client.getTime(InetAddress.getByName(host), port)
                info.computeDetails()
                // Root dispersion comes in NTP short format (1/65536 s); reject a server too unsure of its time.
                if (info.message.rootDispersion / 65.536f > rootDispersionMax) {
                    throw IllegalStateException("Root dispersion above $rootDispersionMax")
                }
                offsetMillis = info.offset ?: throw IllegalStateException("No offset from $host")
            } finally {
                client.close()
            }
        }
    }
}
