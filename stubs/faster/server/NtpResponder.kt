// STAND-IN for the NTP server the SDK asks (app.time.TrueTimeNtpService): a small responder on this
// machine, UDP on 127.0.0.1 at the given port. Each request gets a server-mode answer made with
// commons-net's NTP packet classes: the request's transmit time as originate time, and this
// machine's clock, read when the request arrives and when the answer leaves, as receive and
// transmit times. The hosts file given to the JVM (src/test/hosts) points the SDK's NTP host here.
package faster.server

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import org.apache.commons.net.ntp.NtpV3Impl
import org.apache.commons.net.ntp.NtpV3Packet
import org.apache.commons.net.ntp.TimeStamp

class NtpResponder(port: Int) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))

    init {
        Thread({
            try {
                while (true) answer()
            } catch (e: SocketException) {
                // closed
            }
        }, "ntp-responder").apply { isDaemon = true }.start()
    }

    private fun answer() {
        val packet = DatagramPacket(ByteArray(48), 48).also { socket.receive(it) }
        val received = TimeStamp.getCurrentTime()
        val request = NtpV3Impl().apply { datagramPacket = packet }
        val reply = NtpV3Impl().apply {
            mode = NtpV3Packet.MODE_SERVER
            version = request.version
            stratum = 1
            precision = -20
            setReferenceTime(received)
            originateTimeStamp = request.transmitTimeStamp
            receiveTimeStamp = received
            setTransmitTime(TimeStamp.getCurrentTime())
        }
        socket.send(reply.datagramPacket.apply { socketAddress = packet.socketAddress })
    }

    override fun close() = socket.close()
}
