package firebase

/**
 * Receiver for the [app] extension.
 */
object AppAccess
