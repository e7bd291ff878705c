/*
 * Labels for the session and device events reported through notifyAction.
 */
package device.info

enum class ChannelAction {
    SESSION_CREATED,
    SESSION_UPDATED,
    SESSION_CLOSED,
    DEVICE_UPDATED,
    DEVICE_CREATED;
}
