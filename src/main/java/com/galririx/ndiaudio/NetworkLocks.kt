package com.galririx.ndiaudio

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build

/**
 * Holds the Wi-Fi locks the NDI output needs: a multicast lock for mDNS, and
 * Wi-Fi locks while streaming.
 */
class NetworkLocks(context: Context) {
    private val wifi = context.applicationContext
        .getSystemService(WifiManager::class.java)

    private var multicast: WifiManager.MulticastLock? = null
    private var highPerf: WifiManager.WifiLock? = null
    private var lowLatency: WifiManager.WifiLock? = null

    /**
     * Takes the multicast lock; with [stream] also the Wi-Fi locks that keep the
     * radio responsive while streaming.
     */
    fun acquire(stream: Boolean = false) {
        // Without a WifiManager no lock is taken.
        val manager = wifi ?: return
        // The null checks make repeated acquire calls create no extra locks.
        if (multicast == null) {
            multicast = manager.createMulticastLock("ndi-mdns").apply {
                // Not reference counted: one release() frees the lock however often it was
                // acquired.
                setReferenceCounted(false)
                acquire()
            }
        }
        // acquire(false) leaves earlier stream locks held; only release() drops them.
        if (stream) {
            // Low-latency mode exists from API 29.
            if (lowLatency == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                lowLatency = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "ndi-stream")
                    .apply {
                        setReferenceCounted(false)
                        acquire()
                    }
            }
            // High-performance mode is only taken below API 34.
            if (highPerf == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                highPerf = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ndi-stream-hp")
                    .apply {
                        setReferenceCounted(false)
                        acquire()
                    }
            }
        }
    }

    fun release() {
        // Unheld locks are skipped and a failing release is swallowed; the fields are cleared
        // regardless, so the next acquire creates fresh locks.
        lowLatency?.takeIf { it.isHeld }?.runCatching { release() }
        lowLatency = null
        highPerf?.takeIf { it.isHeld }?.runCatching { release() }
        highPerf = null
        multicast?.takeIf { it.isHeld }?.runCatching { release() }
        multicast = null
    }
}
