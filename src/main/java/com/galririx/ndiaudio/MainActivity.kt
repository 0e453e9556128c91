package com.galririx.ndiaudio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var plugin: NdiPlugin? = null
    private var streamResult: MethodChannel.Result? = null
    private var consentSinceMs = 0L
    private var batteryResult: MethodChannel.Result? = null
    private val localNetworkCallbacks = ArrayList<(Boolean) -> Unit>()
    private val wifiNameCallbacks = ArrayList<(String?) -> Unit>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        plugin = NdiPlugin(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        plugin?.dispose()
        plugin = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    // The volume keys reach NdiVolumeSession before the screen.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        NdiVolumeSession.handleKey(this, event.keyCode, event.action == KeyEvent.ACTION_DOWN) ||
            super.dispatchKeyEvent(event)

    /**
     * The current Wi-Fi's SSID without its quotes; null when there is none, it is unknown or the user
     * denies the location permission that Android asks of an app for it.
     */
    fun wifiName(callback: (String?) -> Unit) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return callback(currentSsid())
        }
        waitForPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION, wifiNameCallbacks, callback)
    }

    private fun currentSsid(): String? {
        @Suppress("DEPRECATION")
        val ssid = applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid
        return ssid?.removeSurrounding("\"")?.takeUnless { it.isEmpty() || it == WifiManager.UNKNOWN_SSID }
    }

    /** Asks for the capture consent and starts the stream with it; answers whether it started. */
    fun startStream(result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return result.success(false)
        streamResult = result
        // Playback capture records through AudioRecord, which needs RECORD_AUDIO.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO)
        } else {
            askConsent()
        }
    }

    private fun askConsent() {
        consentSinceMs = System.currentTimeMillis()
        val projection = getSystemService(MediaProjectionManager::class.java) ?: return answerStream(false)
        startActivityForResult(projection.createScreenCaptureIntent(), REQUEST_CAPTURE)
    }

    /** Local network access is a permission from API 37; below it is always there. */
    fun ensureLocalNetworkAccess(callback: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT < 37 ||
            checkSelfPermission(LOCAL_NETWORK) == PackageManager.PERMISSION_GRANTED
        ) return callback(true)
        waitForPermission(LOCAL_NETWORK, REQUEST_LOCAL_NETWORK, localNetworkCallbacks, callback)
    }

    /** Holds [callback] in [waiting] until the user chooses; only the first one that waits asks. */
    private fun <T> waitForPermission(
        permission: String, requestCode: Int, waiting: ArrayList<(T) -> Unit>, callback: (T) -> Unit,
    ) {
        waiting += callback
        if (waiting.size == 1) requestPermissions(arrayOf(permission), requestCode)
    }

    /** Answers every callback held in [waiting] with [value]. */
    private fun <T> answerWaiting(waiting: ArrayList<(T) -> Unit>, value: T) {
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { it(value) }
    }

    /** Opens the system's request to ignore battery optimizations; answers the exemption once back. */
    fun requestBatteryExemption(result: MethodChannel.Result) {
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        if (runCatching { startActivityForResult(request, REQUEST_BATTERY) }.isSuccess) {
            batteryResult = result
        } else {
            result.success(isBatteryExempt())
        }
    }

    fun isBatteryExempt(): Boolean =
        getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) ?: true

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            REQUEST_AUDIO -> if (granted) askConsent() else answerStream(false)
            REQUEST_LOCAL_NETWORK -> answerWaiting(localNetworkCallbacks, granted)
            REQUEST_LOCATION -> answerWaiting(wifiNameCallbacks, if (granted) currentSsid() else null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CAPTURE -> {
                // pinChosenApp looks for the app picked while the consent was open.
                StreamState.setConsentWindow(this, consentSinceMs, System.currentTimeMillis())
                if (resultCode != RESULT_OK || data == null) return answerStream(false)
                startForegroundService(Intent(this, NdiStreamingService::class.java)
                    .setAction(NdiStreamingService.ACTION_START)
                    .putExtra(NdiStreamingService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(NdiStreamingService.EXTRA_DATA, data))
                answerStream(true)
            }
            REQUEST_BATTERY -> {
                batteryResult?.success(isBatteryExempt())
                batteryResult = null
            }
        }
    }

    private fun answerStream(started: Boolean) {
        streamResult?.success(started)
        streamResult = null
    }

    private companion object {
        const val REQUEST_AUDIO = 1
        const val REQUEST_CAPTURE = 2
        const val REQUEST_LOCAL_NETWORK = 3
        const val REQUEST_BATTERY = 4
        const val REQUEST_LOCATION = 5
        // SDK 35 has no constant for it.
        const val LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"
    }
}
