/*
 * Runs the stream as a foreground service driven by intent actions. START turns the capture
 * consent into a MediaProjection, then starts the NDI sender, then playback capture, whose blocks
 * the sink forwards to the sender, then the volume session and phone output. RECONFIGURE restarts
 * only the sender or capture whose settings in StreamState changed. STOP, a projection stop, a
 * capture fault and a startup failure all end in stopStream, which undoes each part. While
 * running, a heartbeat on the main looper refreshes StreamState and republishes the connection
 * count.
 */
package com.galririx.ndiaudio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import java.nio.ByteBuffer

/**
 * Streams the captured playback to NDI: from the capture consent (START) through live changes
 * (RECONFIGURE) to STOP, publishing its state through [StreamState].
 */
class NdiStreamingService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val locks by lazy { NetworkLocks(this) }
    private var projection: MediaProjection? = null
    private var capture: AudioCaptureManager? = null
    private var captureConfig: CaptureConfig? = null
    private var senderConfig: SenderConfig? = null
    private var volume: NdiVolumeSession? = null
    /**
     * -1 means no connection count has been accepted yet; pendingConnections holds the reading
     * from the previous heartbeat.
     */
    private var lastConnections = -1
    private var pendingConnections = -1
    /**
     * Zero means no block has gone out since this capture started, so the first block records no
     * interval.
     */
    private var lastSendNs = 0L

    /**
     * Whenever the projection ends from outside, the whole stream is torn down the same way as
     * STOP.
     */
    private val projectionStopped = object : MediaProjection.Callback() {
        override fun onStop() = stopStream()
    }

    // Each captured block goes to the sender, and its level and timing to the diagnostics.
    private val sink = object : AudioSink {
        override fun send(pcm: ByteBuffer, frames: Int) {
            StreamDiagnostics.captured(pcm, frames * BYTES_PER_FRAME)
            NdiSender.nativeSend(pcm, frames)
            val now = System.nanoTime()
            // Reports the measured gap since the previous block next to the time the block's
            // frames take to play at SAMPLE_RATE.
            if (lastSendNs != 0L) StreamDiagnostics.sent(now - lastSendNs, framesToNs(frames.toLong(), SAMPLE_RATE), 0)
            lastSendNs = now
            StreamDiagnostics.blocksSent.incrementAndGet()
        }
    }

    private val heartbeat = object : Runnable {
        override fun run() {
            StreamState.heartbeat(this@NdiStreamingService)
            val now = NdiSender.nativeGetConnections()
            // A reading is published only when stableCount returns it from the accepted, previous
            // and current readings; the current reading always becomes the previous one for the
            // next heartbeat.
            stableCount(lastConnections, pendingConnections, now)?.let {
                lastConnections = it
                publishStreaming()
            }
            pendingConnections = now
            // Reschedules itself; stopStream removes it from the handler, which ends the loop.
            main.postDelayed(this, StreamState.HEARTBEAT_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent)
            // A RECONFIGURE that arrives while no stream is running is ignored.
            ACTION_RECONFIGURE -> if (running) reconfigure()
            ACTION_STOP -> stopStream()
        }
        // Not sticky, so a service killed by the system is not restarted without its consent
        // intent.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        // A second START while streaming does nothing, so a live projection is never replaced.
        if (running) return
        StreamState.publish(this, StreamState.STARTING)
        // The service must already be in the foreground with the media projection type before
        // getMediaProjection is called.
        startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        try {
            @Suppress("DEPRECATION")
            val data = intent.getParcelableExtra<Intent>(EXTRA_DATA)
            // Missing consent data or a null projection throws here, which lands in the catch and
            // ends the stream with ERROR.
            projection = data?.let {
                getSystemService(MediaProjectionManager::class.java)
                    ?.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), it)
            } ?: throw IllegalStateException("no media projection")
            projection?.registerCallback(projectionStopped, main)
            locks.acquire(stream = true)
            StreamDiagnostics.reset()
            // The sender starts before capture so the first block handed to the sink already has a
            // running sender.
            startSender(StreamState.senderConfig(this))
            startCapture(StreamState.captureConfig(this))
            val session = NdiVolumeSession(this) { stopStream() }
            volume = session
            startPhoneOutput(StreamState.mutePhone(this), { session.start(StreamState.sourceName(this)) },
                { PhoneSpeaker.mute(this) }, { Log.w(TAG, it) })
        } catch (e: Exception) {
            // A failure at any step tears down whatever was already built through stopStream and
            // publishes the message from startError.
            return stopStream(StreamState.startError(this, e))
        }
        publishStreaming()
        // running turns true only once every part has started, just after STREAMING is published.
        running = true
        main.postDelayed(heartbeat, StreamState.HEARTBEAT_INTERVAL_MS)
        val source = StreamState.sourceName(this)
        val hosts = StreamState.attachedHosts(this)
        // Each saved host is reattached to the source one after another on a new thread, off the
        // main thread.
        Thread { hosts.forEach { KarrayReattach.connect(it, source) } }.start()
    }

    private fun startSender(config: SenderConfig) {
        if (!NdiSender.nativeStart(config.name, config.groups, config.clockAudio, machineName(this))) {
            throw IllegalStateException("NDI sender did not start")
        }
        // Kept only after a successful start, so reconfigure compares new settings with the sender
        // actually running.
        senderConfig = config
        NdiSender.nativeSetGain(StreamState.gain(this))
        StreamState.rememberSourceName(this)
    }

    private fun startCapture(config: CaptureConfig) {
        // The fault callback only posts to the main looper; the running check there drops a fault
        // that arrives after the stream has already stopped.
        val manager = AudioCaptureManager(projection!!, config, sink::send) { message ->
            StreamDiagnostics.faults.incrementAndGet()
            main.post { if (running) stopStream(message) }
        }
        // Reset so the interval the sink measures never spans the gap between an old capture and
        // this one.
        lastSendNs = 0L
        if (!manager.start()) throw IllegalStateException("audio capture did not start")
        capture = manager
        captureConfig = config
    }

    private fun reconfigure() {
        // Gain is applied on every reconfigure without restarting anything.
        NdiVolumeSession.applyGain(StreamState.gain(this))
        try {
            val sender = StreamState.senderConfig(this)
            if (sender != senderConfig) {
                // A changed sender config stops the old sender and starts the new one, then
                // republishes STREAMING with the current source name.
                NdiSender.nativeStop()
                startSender(sender)
                publishStreaming()
            }
            val config = StreamState.captureConfig(this)
            if (config != captureConfig) {
                // The old capture is stopped and dropped before the new one starts, so two
                // captures never feed the sink.
                capture?.stop()
                capture = null
                startCapture(config)
            }
        } catch (e: Exception) {
            stopStream(StreamState.startError(this, e))
        }
    }

    private fun publishStreaming() = StreamState.publish(
        this, StreamState.STREAMING, ndiSourceName = StreamState.sourceName(this),
        connections = lastConnections, sampleRate = SAMPLE_RATE, channels = CHANNELS,
    )

    /** Stops every part of the stream and publishes STOPPED, or ERROR with [error]. */
    private fun stopStream(error: String? = null) {
        // The heartbeat is removed first so no poll runs against a half-stopped stream; capture
        // stops before the sender so no block is sent after nativeStop.
        main.removeCallbacks(heartbeat)
        capture?.stop()
        capture = null
        NdiSender.nativeStop()
        volume?.stop()
        volume = null
        PhoneSpeaker.restore(this)
        locks.release()
        // The field is cleared and the callback removed before stop, so the projection's onStop
        // does not call back into stopStream.
        projection?.let {
            projection = null
            it.unregisterCallback(projectionStopped)
            it.stop()
        }
        if (error == null) StreamState.publish(this, StreamState.STOPPED)
        else StreamState.publish(this, StreamState.ERROR, detail = error)
        running = false
        // Removes the notification and ends the service; being not sticky, it stays down until the
        // next START.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notification(): Notification {
        // Creating the channel on every call is harmless, since the system keeps one channel per
        // id.
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "NDI", NotificationManager.IMPORTANCE_LOW))
        // The notification's Stop action sends ACTION_STOP back to onStartCommand.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, NdiStreamingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_stream)
            .setContentTitle(StreamState.text(this, "notificationTitle").ifEmpty { StreamState.senderConfig(this).name })
            .addAction(Notification.Action.Builder(null, StreamState.text(this, "stop").ifEmpty { "Stop" }, stop).build())
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "NDI"
        private const val CHANNEL_ID = "ndi_stream"
        private const val NOTIFICATION_ID = 1
        const val ACTION_START = "com.galririx.ndiaudio.START"
        const val ACTION_RECONFIGURE = "com.galririx.ndiaudio.RECONFIGURE"
        const val ACTION_STOP = "com.galririx.ndiaudio.STOP"
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_DATA = "data"

        /**
         * Only the service writes this flag; it is volatile so readers on other threads see the
         * latest value.
         */
        @Volatile
        var running = false
            private set

        /** The NDI machine name: the device's name, else its model, and the end of its ANDROID_ID. */
        fun machineName(context: Context): String = ndiMachineName(
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME),
            Build.MODEL,
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
        )
    }
}
