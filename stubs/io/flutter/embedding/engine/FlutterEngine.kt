// Stand-in for Flutter's embedding, which no registry here serves: no Dart runs; the example and the
// tests play the Dart screen through DartExecutor's screen side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
}

/** Joins native code's channel handlers to the Dart screen's. */
class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this

    private val nativeHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val screenHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    override fun send(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        val handler = screenHandlers[channel] ?: return run { result?.notImplemented() }
        handler.onMethodCall(call, result ?: NoReply)
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
    }

    /** The Dart screen calls [method] on [channel]; [result] gets native code's reply. */
    fun callFromScreen(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = nativeHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** The Dart screen's handler of what native code invokes on [channel]; null removes it. */
    fun setScreenHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) screenHandlers.remove(channel) else screenHandlers[channel] = handler
    }

    private object NoReply : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }
}
