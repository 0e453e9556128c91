// Stand-in for Flutter's embedding, which no registry here serves: only the members this app calls.
package io.flutter.plugin.common

/** A named channel between native code and the Dart screen. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    /** Calls [method] on the Dart screen, which sends no reply back. */
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments), null)
}
