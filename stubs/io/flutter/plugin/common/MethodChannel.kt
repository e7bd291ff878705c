// STAND-IN for the Flutter engine's method channel: a named channel over a BinaryMessenger. A
// reply travels as an envelope: listOf("success", value), listOf("error", code, message, details),
// or null for a method the handler does not implement.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            // An exception from the handler reaches the sender here, while Flutter answers it as
            // an "error" reply.
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply.reply(listOf("success", result))

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(listOf("error", errorCode, errorMessage, errorDetails))

                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }

    /**
     * Calls the method on the other side of the channel; the callback gets its answer.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.send(name, MethodCall(method, arguments)) { envelope ->
            val answer = envelope as List<*>?
            when (answer?.get(0)) {
                null -> callback?.notImplemented()
                "success" -> callback?.success(answer[1])
                else -> callback?.error(answer[1] as String, answer[2] as String?, answer[3])
            }
        }
    }
}
