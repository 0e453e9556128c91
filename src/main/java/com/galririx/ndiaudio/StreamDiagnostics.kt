package com.galririx.ndiaudio

import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.log10

/**
 * Contatori in memoria del flusso di cattura -> NDI, per capire dove nasce uno scatto.
 */
object StreamDiagnostics {
    /** Blocchi consegnati al sender dall'inizio della sessione. */
    val blocksSent = AtomicLong(0)
    /** Errori contati durante la sessione. */
    val faults = AtomicLong(0)
    /** Blocchi consegnati più tardi di un quarto di passo. */
    val lateSends = AtomicLong(0)
    /** Ritardo della consegna più tarda, in ms sopra il passo teorico. */
    @Volatile
    var maxLateMs = 0.0
    /** Coda del sender all'ultima lettura, in ms. */
    @Volatile
    var queueMs = 0.0
    /** Tempo massimo di invio, in ms. */
    @Volatile
    var maxSendMs = 0.0
    /** Livello dell'ULTIMO blocco catturato, in dBFS (0 = pieno fondoscala). */
    @Volatile
    var captureRmsDb = -120.0

    fun reset() {
        blocksSent.set(0)
        faults.set(0)
        lateSends.set(0)
        maxLateMs = 0.0
        queueMs = 0.0
        maxSendMs = 0.0
        captureRmsDb = -120.0
    }

    /**
     * Livello del blocco catturato (PCM a 16 bit), in dBFS: potenza media dei campioni,
     * con -120 come pavimento per il silenzio.
     */
    fun captured(pcm: ByteBuffer, bytes: Int) {
        var sum = 0.0
        var i = 0
        // Reading stops at the last full sample, so an odd trailing byte is ignored. Absolute
        // getShort leaves the buffer position unchanged.
        while (i + 1 < bytes) {
            val s = pcm.getShort(i) / 32768.0
            sum += s * s
            i += 2
        }
        // A full-scale block (every sample -32768) gives a mean square of 1, which is 0 dB.
        // Silence, or fewer than 2 bytes, hits the 1e-12 floor, which is -120 dB.
        captureRmsDb = 10.0 * log10((sum / (bytes / 2).coerceAtLeast(1)).coerceAtLeast(1e-12))
    }

    /**
     * Registra l'intervallo fra due invii: aggiorna il ritardo massimo e, oltre un quarto
     * di passo, conta e annota l'invio in ritardo.
     */
    fun sent(gapNs: Long, blockNs: Long, queued: Int) {
        // Early sends give a negative lag. Since the maximum starts at 0, it never records them.
        val lag = (gapNs - blockNs) / 1e6
        if (lag > maxLateMs) maxLateMs = lag
        // With a 100 ms block, a send counts as late only when the gap exceeds 125 ms.
        if (gapNs > blockNs + blockNs / 4) {
            lateSends.incrementAndGet()
            Log.i("NDI", "invio in ritardo: +%.0f ms sul passo di %.0f ms, coda %d blocchi".format(lag, blockNs / 1e6, queued))
        }
    }
}
