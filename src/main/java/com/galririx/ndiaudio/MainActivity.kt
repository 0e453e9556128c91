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

    /** The current Wi-Fi's SSID without its quotes; null when there is none or it is unknown. */
    fun wifiName(callback: (String?) -> Unit) {
        @Suppress("DEPRECATION")
        val ssid = applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid
        callback(ssid?.removeSurrounding("\"")?.takeUnless { it.isEmpty() || it == WifiManager.UNKNOWN_SSID })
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
        localNetworkCallbacks += callback
        if (localNetworkCallbacks.size == 1) requestPermissions(arrayOf(LOCAL_NETWORK), REQUEST_LOCAL_NETWORK)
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

    private fun isBatteryExempt(): Boolean =
        getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) ?: true

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            REQUEST_AUDIO -> if (granted) askConsent() else answerStream(false)
            REQUEST_LOCAL_NETWORK -> {
                val callbacks = localNetworkCallbacks.toList()
                localNetworkCallbacks.clear()
                callbacks.forEach { it(granted) }
            }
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
        // SDK 35 has no constant for it.
        const val LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"
    }
}
