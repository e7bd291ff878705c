package device.info

import common.LogHelper
import kotlinx.coroutines.channels.SendChannel

/**
 * Non-suspending send: a full or closed channel drops the element and logs a warning instead of
 * blocking or throwing.
 */
internal fun <T: Any> SendChannel<T>.notifyAction(element: T, channelAction: ChannelAction) {
    trySend(element).onFailure {
        LogHelper.logWarning("Fail notify [$channelAction]", it)
    }
}
