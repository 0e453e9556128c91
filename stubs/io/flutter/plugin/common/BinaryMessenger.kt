// Stand-in for Flutter's embedding, which no registry here serves: only the members this app calls.
package io.flutter.plugin.common

/** Carries method calls between native code and the Dart screen; arguments pass as they are, with no codec. */
interface BinaryMessenger {
    /** Hands [call] to the Dart screen's handler of [channel]; [result] gets its reply. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result?)

    /** Native code's handler of the Dart screen's calls on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
