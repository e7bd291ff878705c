// STAND-IN for the Flutter engine (the host that loads this plugin; it cannot run here): the
// messenger that carries channel messages between the Dart side and the platform side. Messages are
// handed over as objects, not encoded bytes.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, message: Any?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        fun reply(reply: Any?)
    }
}
