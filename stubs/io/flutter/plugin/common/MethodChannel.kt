// Stand-in for the Flutter embedding's method channels (no registry serves io.flutter): calls go
// both ways by channel name, in this process, with no codec. send() and listen() are the Dart side.
package io.flutter.plugin.common

data class PlatformError(val code: String, val message: String?)

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val listeners = HashMap<String, (MethodCall) -> Unit>()

    fun send(channel: String, method: String, arguments: Any?, reply: (Any?) -> Unit) {
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = reply(result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply(PlatformError(errorCode, errorMessage))
            override fun notImplemented() = reply(PlatformError("notImplemented", null))
        }
        val handler = handlers[channel]
        // With no handler this stub replies notImplemented; in Flutter the Dart side gets a
        // MissingPluginException.
        if (handler == null) result.notImplemented()
        else handler.onMethodCall(MethodCall(method, arguments), result)
    }

    fun listen(channel: String, listener: (MethodCall) -> Unit) {
        listeners[channel] = listener
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here; Flutter's MethodCall.argument throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.listeners[name]?.invoke(MethodCall(method, arguments))
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
