/*
 * An IOException that wraps another failure, keeping its message and cause.
 */
package network

import java.io.IOException

class NetworkFailureException(cause: Throwable) : IOException(cause.message, cause)
