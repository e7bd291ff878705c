/*
 * Offers an element to a channel without suspending; a rejected send is logged with its action
 * label rather than thrown.
 */
package device.info

import app.logging.FasterLogger
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.onFailure

internal fun <T: Any> SendChannel<T>.notifyAction(element: T, channelAction: ChannelAction) {
    trySend(element).onFailure {
        FasterLogger.logWarning("Fail notify [$channelAction]", it)
    }
}
