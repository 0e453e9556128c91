package com.galririx.ndiaudio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.IAudioService
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.view.KeyEvent
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StreamTest {
    private val screen = Screen()
    private val app = screen.activity.application
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private var service: ServiceController<NdiStreamingService>? = null
    /**
     * This initializer runs before the init block below, so it holds the real static service for
     * tearDown to restore.
     */
    private val audioService: Any? = ReflectionHelpers.getStaticField(AudioManager::class.java, "sService")

    init {
        // Robolectric has neither the audio-policy nor the media-projection service: these answer for them.
        ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", binder(IAudioService::class.java) {
            // Only registerAudioPolicy gets a non-null answer; every other method gets the default
            // for its return type from binder.
            if (it == "registerAudioPolicy") "policy" else null
        })
        // Half of full scale in every sample: -6 dBFS.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(2)
                    // 16384 of 32768 is 0.5, and 20·log10(0.5) is about -6.02 dB. The shorts go to
                    // absolute offsets, so the buffer's position is left alone.
                    for (i in 0 until sizeInBytes / 2) buffer.putShort(i * 2, 16384)
                    return sizeInBytes
                }
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        // The stop request only reaches the service once deliver passes it the queued intent.
        if (NdiStreamingService.running) screen.call("requestStop").also { deliver() }
        ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", audioService)
    }

    /**
     * Proxies every method of the interface through answer. When answer gives null, boolean and
     * int returns fall back to false and 0, since a proxy may not return null for a primitive.
     */
    private fun <T> binder(type: Class<T>, answer: (String) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            answer(method.name) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                else -> null
            }
        })

    /**
     * Returns the startStream reply's value, or null if no answer has come.
     */
    private fun startStream(): Any? {
        val reply = screen.call("startStream")
        val projection = Binder()
        // The fake projection claims it is valid and can capture audio, and its asBinder returns
        // the wrapping Binder.
        projection.attachInterface(binder(IMediaProjection::class.java) {
            when (it) { "canProjectAudio", "isValid" -> true; "asBinder" -> projection; else -> null }
        }, IMediaProjection::class.java.name)
        val data = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection) })
        // Answers the activity the app started for a result, as a user accepting the capture
        // prompt would.
        shadowOf(screen.activity).receiveResult(shadowOf(screen.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        deliver()
        return reply.value
    }

    /** Hands the service the intents that the app sent it, as the system would. */
    private fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Builds and creates the service only once, then hands each later intent to the same
            // instance.
            service = (service ?: Robolectric.buildService(NdiStreamingService::class.java).create()).withIntent(intent).startCommand(0, 0)
        }
        // Runs the main-looper work that the start commands posted.
        screen.idle()
    }

    private fun status() = screen.call("status").value as Map<*, *>

    /**
     * Polls for up to 5 s because capture and HTTP run on other threads. The final assert fails
     * the test on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000L
        while (!condition() && System.nanoTime() < end) Thread.sleep(10)
        assertTrue(condition())
    }

    private val source get() = "${NdiStreamingService.machineName(app)} ($DEFAULT_SOURCE_NAME)"

    @Test
    fun streamCarriesTheCapturedPcmToTheSender() {
        screen.call("setTexts", mapOf("stop" to "Ferma"))
        assertEquals(true, startStream())
        assertEquals(listOf(StreamState.STREAMING, source, SAMPLE_RATE, CHANNELS),
            status().let { listOf(it["state"], it["sourceName"], it["sampleRate"], it["channels"]) })
        waitFor { StreamDiagnostics.blocksSent.get() >= 2 }
        // This is the level of the constant 16384 samples fed in by the constructor.
        assertEquals(-6.02, StreamDiagnostics.captureRmsDb, 0.01)
        assertTrue(NdiSender.framesReceived >= 2 * 4096)
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals(DEFAULT_SOURCE_NAME, shadowOf(notification).contentTitle)
        // The stop label comes from the earlier setTexts call.
        assertEquals("Ferma", notification.actions.single().title)
        assertEquals(NdiStreamingService.ACTION_STOP, shadowOf(notification.actions.single().actionIntent).savedIntent.action)
    }

    @Test
    fun configureWhileStreamingRenamesTheSourceAndChangesTheCapture() {
        startStream()
        screen.call("configure", mapOf("sourceName" to "Desk", "framesPerBlock" to 960))
        deliver()
        assertEquals("${NdiStreamingService.machineName(app)} (Desk)", status()["sourceName"])
        val before = NdiSender.framesReceived
        waitFor { NdiSender.framesReceived > before }
        // Each send after the reconfigure carries 960 frames, so the growth since before is a
        // multiple of 960.
        assertEquals(0L, (NdiSender.framesReceived - before) % 960)
    }

    @Test
    fun setGainAndVolumeKeysMoveTheSendersGain() {
        startStream()
        screen.call("setGain", mapOf("gain" to 0.5))
        assertEquals(0.5f, NdiSender.gain)
        // A true return means the activity consumed the volume key.
        assertTrue(screen.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        screen.idle()
        assertEquals(levelGain(volumeLevel(0.5f) + 1), NdiSender.gain)
        // The new gain also reaches the screen as gainChanged, passed as a Double.
        assertEquals(NdiSender.gain.toDouble(), screen.received.single { it.method == "gainChanged" }.arguments)
    }

    @Test
    fun requestStopRestoresThePhonesVolume() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        // With mutePhone off, starting leaves the volume at 6 until muteLocalOutput takes it to 0.
        screen.call("configure", mapOf("mutePhone" to false))
        startStream()
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(true, screen.call("muteLocalOutput").value)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        screen.call("requestStop")
        deliver()
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(StreamState.STOPPED, status()["state"])
        assertFalse(NdiStreamingService.running)
    }

    @Test
    fun startThatCannotCaptureReadsError() {
        // With every capture usage turned off, the start is expected to fail. The status detail is
        // then prefixed with the errorStart text.
        screen.call("configure", mapOf("usageMedia" to false, "usageGame" to false, "usageUnknown" to false))
        screen.call("setTexts", mapOf("errorStart" to "Avvio fallito"))
        startStream()
        val status = status()
        assertEquals(StreamState.ERROR, status["state"])
        assertTrue((status["detail"] as String).startsWith("Avvio fallito: "))
        assertFalse(NdiStreamingService.running)
    }

    @Test
    fun heartbeatPublishesAConnectionCountOnceStable() {
        startStream()
        NdiSender.connections = 2
        // After one heartbeat the count still reads -1; only after a second heartbeat does the set
        // value of 2 show.
        screen.idleFor(StreamState.HEARTBEAT_INTERVAL_MS)
        assertEquals(-1, status()["connections"])
        screen.idleFor(StreamState.HEARTBEAT_INTERVAL_MS)
        assertEquals(2, status()["connections"])
        // NdiSender is a single shared object, so the count is reset for later tests.
        NdiSender.connections = 0
    }

    @Test
    fun attachedDevicesListingTheSourceAreRoutedToIt() {
        val requests = List(2) { ArrayList<String>() }
        // Two local servers on ephemeral ports. The first lists the source in its mappings and the
        // second lists none, and each logs requests as method, URI and body.
        val servers = requests.mapIndexed { i, log ->
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange ->
                    synchronized(log) { log += "${exchange.requestMethod} ${exchange.requestURI} " + exchange.requestBody.reader().readText() }
                    val body = if (i == 0) """{"mappings":[{"name":"$source"}]}""" else """{"mappings":[]}"""
                    // A length of 0 sends the body chunked, so any body size works.
                    exchange.sendResponseHeaders(200, 0)
                    exchange.responseBody.use { it.write(body.toByteArray()) }
                }
                start()
            }
        }
        screen.call("setAttachedHosts", mapOf("hosts" to servers.map { "127.0.0.1:${it.address.port}" }))
        startStream()
        waitFor { synchronized(requests[0]) { requests[0].size == 4 } }
        // The device that lists the source is cleared, then mapped channel 0 to 0 and 1 to 1. The
        // other device is only queried.
        assertEquals(listOf("GET /ndi ", "DELETE /ndi/connect ",
            """PUT /ndi/connect {"alsaChannel":0,"ndiChannel":0,"name":"$source"}""",
            """PUT /ndi/connect {"alsaChannel":1,"ndiChannel":1,"name":"$source"}"""), requests[0])
        waitFor { synchronized(requests[1]) { requests[1].isNotEmpty() } }
        assertEquals(listOf("GET /ndi "), requests[1])
        servers.forEach { it.stop(0) }
    }
}
