package com.galririx.ndiaudio

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Plays the Dart screen on the channel of a started MainActivity. */
class Screen {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    private val dart = activity.flutterEngine!!.dartExecutor
    /** What native code invoked on the screen, in order. */
    val received = ArrayList<MethodCall>()

    init {
        dart.setScreenHandler(CHANNEL) { call, _ -> received += call }
    }

    /** Calls [method] and runs the main looper until its tasks are done; the reply, or null if none came yet. */
    fun call(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        dart.callFromScreen(CHANNEL, method, arguments, reply)
        idle()
        return reply
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Installs [pkg] with an activity answering [category] (a launcher's, or a home screen's). */
    fun installApp(pkg: String, category: String = Intent.CATEGORY_LAUNCHER) {
        val pm = shadowOf(activity.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Player"; uid = 10123 }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
    }

    /** Runs the main looper until [reply] is answered, for replies that come from another thread. */
    fun await(reply: Reply): Reply {
        val end = System.nanoTime() + 5_000_000_000L
        while (!reply.answered && System.nanoTime() < end) {
            Thread.sleep(10)
            idle()
        }
        return reply
    }

    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            this.errorCode = errorCode
        }

        override fun notImplemented() {
            answered = true
            errorCode = "notImplemented"
        }
    }

    companion object {
        const val CHANNEL = "com.galririx.ndiaudio/native"
    }
}
