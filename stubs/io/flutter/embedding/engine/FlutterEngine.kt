// STAND-IN for the Flutter engine: keeps the channel handlers, delivers the messages sent to them
// on the calling thread, and attaches plugins with the application context.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    private val applicationContext = context.applicationContext
    private val handlers = mutableMapOf<String, BinaryMessenger.BinaryMessageHandler>()

    val binaryMessenger: BinaryMessenger = object : BinaryMessenger {
        override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
            val handler = handlers[channel]
            if (handler == null) callback?.reply(null) else handler.onMessage(message) { callback?.reply(it) }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }

    val plugins = Plugins()

    inner class Plugins {
        // A plugin added twice is attached twice, while Flutter skips a plugin already added.
        fun add(plugin: FlutterPlugin) {
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(applicationContext, binaryMessenger))
        }
    }
}
