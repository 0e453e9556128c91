// Stand-in for Flutter's embedding, which no registry here serves: only the members this app calls.
package io.flutter.plugin.common

/** A call on a channel: its method name and its arguments, a map when they are named. */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
