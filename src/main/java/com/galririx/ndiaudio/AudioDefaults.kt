package com.galririx.ndiaudio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord

/**
 * Dimensioni del blocco di captura ricavate dall'hardware, non scritte a mano.
 */
object AudioDefaults {
    /** Burst del mixer HAL riportato a 48 kHz e limitato a 96..9600 frame. */
    fun halBurst(context: Context): Int {
        val am = context.getSystemService(AudioManager::class.java)
            ?: return 960
        val frames = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
            ?.toIntOrNull()
        val rate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            ?.toIntOrNull()
        if (frames == null || frames <= 0) return 960
        // Rates other than 48 kHz are rescaled in Long to avoid overflow, e.g. 192 frames at 44100
        // Hz give 192*48000/44100 = 208 frames.
        val scaled = if (rate != null && rate > 0 && rate != SAMPLE_RATE) {
            (frames.toLong() * SAMPLE_RATE / rate).toInt()
        } else {
            frames
        }
        return scaled.coerceIn(MIN_FRAMES_PER_BLOCK, MAX_FRAMES_PER_BLOCK)
    }

    /** Periodo minimo di capture in frame (48 kHz, stereo, PCM 16 bit): metà del
     * buffer minimo. */
    fun capturePeriod(): Int {
        val minBytes = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBytes <= 0) return 0 // minimo sconosciuto: nessun vincolo di forma
        // 4 bytes per frame (stereo, 16 bit), then halved, e.g. 15360 bytes give 3840 frames and a
        // period of 1920.
        return minBytes / BYTES_PER_FRAME / 2
    }

    /** Il più piccolo multiplo del burst HAL che copre il periodo di capture. */
    fun burst(context: Context): Int {
        val hal = halBurst(context)
        val period = capturePeriod()
        if (period <= 0) return hal
        // Rounds the period up to whole bursts, e.g. hal 960 and period 1000 give 1920.
        return (hal * ((period + hal - 1) / hal).coerceAtLeast(1)).coerceIn(MIN_FRAMES_PER_BLOCK, MAX_FRAMES_PER_BLOCK)
    }

    /**
     * Never below 1, even when burst already reaches 9600.
     */
    fun maxMultiplier(context: Context): Int = (MAX_FRAMES_PER_BLOCK / burst(context)).coerceAtLeast(1)
}
