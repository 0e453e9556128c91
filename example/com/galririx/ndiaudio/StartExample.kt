/*
 * Boots MainActivity under Robolectric and sends six channel calls in turn, the way the Dart
 * screen would. Each reply, error or not-implemented answer is printed. The main looper is drained
 * after every call, so a reply posted to the main thread prints before the next call goes out.
 */
package com.galririx.ndiaudio

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric and plays its Dart screen: a few calls, with their replies printed. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        fun call(method: String, arguments: Any? = null) {
            dart.callFromScreen("com.galririx.ndiaudio/native", method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$method -> not implemented")
            })
            // Without this idle, answers the plugin posts to the main thread would stay queued and
            // could print late or not at all before run ends.
            shadowOf(Looper.getMainLooper()).idle()
        }
        call("initialize")
        call("capabilities")
        call("configure", mapOf("sourceName" to "Stage Left", "framesPerBlock" to 960, "gain" to 0.5))
        call("status")
        call("machineName")
        call("audioDefaults")
    }
}
