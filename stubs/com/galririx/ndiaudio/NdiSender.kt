// Stand-in for the app's native NDI library and its JNI bridge (the NDI SDK is not served here):
// it keeps what it is given and sends nothing on the network.
package com.galririx.ndiaudio

import java.nio.ByteBuffer

object NdiSender {
    /** Receiver names by discovery-server URL; no server is reached, so only what a test gives is here. */
    @Volatile var discoveryReceivers: Map<String, List<String>> = emptyMap()
    /** Receivers connected to the source; none can connect to the stand-in, so only a test sets it. */
    @Volatile var connections = 0
    @Volatile var gain = 1f
        private set
    @Volatile var framesReceived = 0L
        private set
    private var sourceName: String? = null

    fun nativeInitialize(): Boolean = true

    fun nativeDiscoveryServerReceivers(url: String, timeoutMs: Int): Array<String>? =
        discoveryReceivers[url]?.toTypedArray()

    /** Starts the source: NDI names it after the machine, with the chosen name in brackets. */
    fun nativeStart(name: String, groups: String, clockAudio: Boolean, machineName: String): Boolean {
        sourceName = "$machineName ($name)"
        framesReceived = 0
        return true
    }

    fun nativeStop() {
        sourceName = null
    }

    fun nativeSend(pcm: ByteBuffer, frames: Int) {
        if (sourceName != null) framesReceived += frames
    }

    fun nativeGetSourceName(): String? = sourceName

    fun nativeGetConnections(): Int = if (sourceName == null) -1 else connections

    fun nativeSetGain(gain: Float) {
        this.gain = gain
    }

    /** No native thread here to give real-time priority to or to detach. */
    fun nativeBoostCaptureThread(periodNs: Long) {}

    fun nativeEndCaptureThread() {}
}
