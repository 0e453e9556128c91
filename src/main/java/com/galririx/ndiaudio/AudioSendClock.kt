package com.galririx.ndiaudio

/**
 * Scadenze di trasmissione dei blocchi. L'origine viene dal timestamp hardware
 * quando c'è, altrimenti dal clock di fallback; una volta agganciata
 * all'hardware la segue con correzioni limitate a [correctionStepNs].
 */
class AudioSendClock(
    private val sampleRate: Int,
    private val latencyNs: Long,
    private val correctionStepNs: Long
) {
    private var hardwareSeen = false
    private var originNs = 0L
    private var started = false

    fun deadline(frame: Long, fallbackNs: Long, hardwareFrame: Long = -1L, hardwareNs: Long = 0L): Long {
        val hasHardware = hardwareFrame >= 0L
        val origin = if (hasHardware) {
            // Time of frame 0 according to the hardware timestamp.
            hardwareNs - framesToNs(hardwareFrame, sampleRate)
        } else {
            fallbackNs - framesToNs(frame, sampleRate)
        }
        // Until a hardware timestamp arrives, each hardware call snaps the origin. After that it
        // only drifts toward the hardware origin, by at most correctionStepNs per call.
        // Fallback-only calls leave it unchanged.
        if (started && (!hasHardware || hardwareSeen)) {
            if (hasHardware) {
                originNs += (origin - originNs).coerceIn(-correctionStepNs, correctionStepNs)
            }
        } else {
            originNs = origin
        }
        started = true
        if (hasHardware) hardwareSeen = true
        return originNs + framesToNs(frame, sampleRate) + latencyNs
    }
}
