/*
 * Tells whether a throwable is one of the listed connection, host, socket, timeout or network
 * failure types, subclasses included. Only the throwable itself is checked, not its cause.
 */
package device.info

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import network.NetworkFailureException

internal fun Throwable.isNetworkException(): Boolean = when (this) {
    is ConnectException,
    is UnknownHostException,
    is SocketException,
    is SocketTimeoutException,
    is NetworkFailureException -> true
    else -> false
}
