package com.galririx.ndiaudio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.SystemClock
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * Cattura l'audio dell'app scelta via [AudioPlaybackCaptureConfiguration] e lo passa
 * al sink NDI (buffer DIRECT + durata in frame).
 */
class AudioCaptureManager(
    private val projection: MediaProjection,
    private val config: CaptureConfig,
    private val sink: (ByteBuffer, numFrames: Int) -> Unit,
    private val onError: (String) -> Unit,
) {
    private var record: AudioRecord? = null

    @Volatile private var running = false
    private var thread: Thread? = null

    /**
     * Avvia la cattura. false se la configurazione non ha regole o se
     * AudioRecord non si inizializza.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    fun start(): Boolean {
        // Calling start again while capturing is a no-op that reports success. After the capture
        // thread has ended on an error, stop() first releases the record that it left.
        if (running && thread?.isAlive == true) return true
        stop()
        if (config.hasNoRule) return false

        val capBuilder = AudioPlaybackCaptureConfiguration.Builder(projection)

        // A uid filter replaces the usage filters, so the usage flags are ignored when captureUid
        // is set.
        if (config.captureUid >= 0) {
            // Cattura limitata all'uid dell'app scelta.
            capBuilder.addMatchingUid(config.captureUid)
        } else {
            if (config.usageMedia) capBuilder.addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            if (config.usageGame) capBuilder.addMatchingUsage(AudioAttributes.USAGE_GAME)
            @Suppress("DEPRECATION")
            if (config.usageUnknown) capBuilder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
        }

        val captureConfig = capBuilder.build()

        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val channelConfig = AudioFormat.CHANNEL_IN_STEREO

        val format = AudioFormat.Builder()
            .setEncoding(encoding)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(channelConfig)
            .build()
        val hwMinBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, encoding)
        // getMinBufferSize returns a negative error code when the rate, mask or encoding is
        // unsupported.
        if (hwMinBuf <= 0) return false

        // The record buffer holds ringBlocks whole blocks unless the hardware minimum is larger.
        // For example, blockBytes 3840 × ringBlocks 4 gives 15360 bytes.
        val minBuffer = max(hwMinBuf, config.blockBytes * config.ringBlocks)

        val rec = try {
            AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(captureConfig)
                .setAudioFormat(format)
                .setBufferSizeInBytes(minBuffer)
                .build()
        } catch (e: Exception) {
            return false
        }

        // build() can return a record that is not initialized, and its native resources must still
        // be released.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release(); return false
        }

        record = rec; running = true
        // Seeding this timestamp makes silentMs count from capture start rather than report 0.
        lastSignalAtMs = SystemClock.elapsedRealtime()

        thread = Thread({ loop(rec, config.framesPerBlock, config.blockBytes) }, "ndi-audio-capture")
            .apply {
                priority = Thread.MAX_PRIORITY
                start()
            }

        return true
    }

    fun stop() {
        if (!running) return
        // The flag is cleared before rec.stop() so the negative read it causes is treated as a
        // normal exit, not an error.
        running = false

        val rec = record
        // stop() sblocca il read() bloccato nel capture thread
        try { rec?.stop() } catch (_: Throwable) {}
        // The join waits at most one second. release() follows it so the record is normally freed
        // only after the loop has left read().
        thread?.join(1000); thread = null
        rec?.release(); record = null
    }

    private fun loop(rec: AudioRecord, framesPerBlock: Int, blockBytes: Int) {
        // Chiusura nativa del thread di cattura, anche in caso di eccezione.
        try {
            capture(rec, framesPerBlock, blockBytes)
        } finally {
            NdiSender.nativeEndCaptureThread()
        }
    }

    private fun capture(rec: AudioRecord, framesPerBlock: Int, blockBytes: Int) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)

        // Boost nativo del thread con periodo pari alla durata di un blocco.
        val blockNs = framesPerBlock * 1_000_000_000L / SAMPLE_RATE
        NdiSender.nativeBoostCaptureThread(blockNs)

        // Buffer DIRECT — una volta sola, riutilizzato → zero allocation nel loop caldo.
        val buf = ByteBuffer.allocateDirect(blockBytes)

        try {
            rec.startRecording()
        } catch (e: IllegalStateException) {
            onError("startRecording fallita: ${e.message}")
            return
        }

        while (running) {
            // read() bloccante fino a [blockBytes]. Gestisce read parziali — il buffer
            // cresce fino a blockBytes prima di passarlo al sink.
            var totalRead = 0
            while (totalRead < blockBytes && running) {
                // Dopo una read parziale si scrive in una slice che parte da totalRead
                // (stessa memoria nativa, zero copy).
                val target = if (totalRead == 0) buf else {
                    // duplicate() leaves buf's own position at 0. The slice starts at totalRead,
                    // so the next read appends after the bytes already filled.
                    buf.duplicate().apply { position(totalRead) }.slice()
                }
                // Asking only for the remaining bytes keeps a block from ever exceeding
                // blockBytes.
                val n = rec.read(target, blockBytes - totalRead, AudioRecord.READ_BLOCKING)
                if (n < 0) {
                    // running==false da stop() → uscita clean (non onError)
                    if (running) onError("read AudioRecord fallita: $n")
                    return
                }
                totalRead += n
            }
            // A block cut short by stop() is dropped, not sent to the sink.
            if (!running) break
            // Segnale presente se almeno un byte del blocco è non-zero.
            if (hasSignal(buf, blockBytes)) lastSignalAtMs = SystemClock.elapsedRealtime()

            // Position a 0 prima di passare il buffer al sink.
            buf.position(0)
            sink(buf, framesPerBlock)
        }
    }

    /**
     * True se almeno uno dei primi `bytes` byte del buffer è non-zero.
     * Scansione a blocchi di 8 byte (getLong) più i byte di coda.
     */
    private fun hasSignal(buf: ByteBuffer, bytes: Int): Boolean {
        // For example, bytes 3844 gives longEnd 3840, and the byte loop checks the last 4.
        val longEnd = bytes and 7.inv()  // multiplo di 8 ≤ bytes
        var head = 0L
        var i = 0
        // The scan stops at the first non-zero long.
        while (i + 8 <= longEnd && head == 0L) {
            head = buf.getLong(i); i += 8
        }
        if (head != 0L) return true
        while (i < bytes) {
            if (buf.get(i).toInt() != 0) return true
            i++
        }
        return false
    }
}

/**
 * elapsedRealtime dell'ultimo blocco audio con campioni NON-ZERO.
 * 0 = ancora nessun dato catturato. Impostato all'avvio della cattura e dal
 * capture thread, letto da [silentMs] (cross-thread).
 */
@Volatile var lastSignalAtMs: Long = 0L

/** ms di silenzio consecutivo dell'audio catturato; 0 se mai catturato. */
fun silentMs(): Long =
    if (lastSignalAtMs == 0L) 0L else SystemClock.elapsedRealtime() - lastSignalAtMs

/**
 * Formato di cattura: PCM 16-bit stereo interleaved a 48 kHz.
 */
const val SAMPLE_RATE = 48000
const val CHANNELS = 2
const val BYTES_PER_FRAME = CHANNELS * 2       // = CHANNELS × 2 byte PCM16
/**
 * At 48 kHz, 96 frames last 2 ms and 9600 frames last 200 ms.
 */
const val MIN_FRAMES_PER_BLOCK = 96
const val MAX_FRAMES_PER_BLOCK = 9600
/** Range ring (numero di blocchi nel buffer di [AudioRecord]). */
const val MIN_RING_BLOCKS = 2
const val MAX_RING_BLOCKS = 64
