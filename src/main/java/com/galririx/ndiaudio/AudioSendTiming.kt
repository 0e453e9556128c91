package com.galririx.ndiaudio

internal const val DEFAULT_PREFILL_BLOCKS = 10
internal const val MAX_PREFILL_BLOCKS = 10
private const val NS_PER_S = 1_000_000_000L

/**
 * Whole seconds and the remainder are converted separately, so frames * 1e9 cannot overflow. For
 * example, 72000 frames at 48000 Hz give 1 s + 0.5 s = 1_500_000_000 ns.
 */
internal fun framesToNs(frames: Long, sampleRate: Int): Long =
    (frames / sampleRate) * NS_PER_S + (frames % sampleRate) * NS_PER_S / sampleRate

/** Blocchi di prefill: al più metà del ring, almeno uno. */
internal fun prefillBlocks(ringBlocks: Int, chosen: Int): Int =
    minOf(ringBlocks / 2, chosen).coerceAtLeast(1)

/** Frame persi quando l'hardware ha superato la lettura di più della capacità del ring. */
internal fun lostFrames(hardwareFrame: Long, readFrame: Long, capacityFrames: Long): Long =
    (hardwareFrame - readFrame - capacityFrames).coerceAtLeast(0L)

/** Frame da scartare per non tenerne in coda più di [keepFrames]. */
internal fun backlogSkip(capturedFrames: Long, keepFrames: Long): Long =
    (capturedFrames - keepFrames).coerceAtLeast(0L)

/**
 * Split the same way as framesToNs, so ns * sampleRate cannot overflow.
 */
internal fun nsToFrames(ns: Long, sampleRate: Int): Long =
    (ns / NS_PER_S) * sampleRate + (ns % NS_PER_S) * sampleRate / NS_PER_S

/**
 * Frame da saltare al cambio di riferimento hardware: di quanto l'istante di
 * [nextFrame] secondo il vecchio riferimento supera l'origine del nuovo.
 * -1 se manca il nuovo timestamp o se il nuovo riferimento è più avanti.
 */
internal fun handoverSkip(
    oldHwFrame: Long,
    oldHwNs: Long,
    nextFrame: Long,
    newHwFrame: Long,
    newHwNs: Long,
    sampleRate: Int
): Long {
    if (newHwFrame < 0L) return -1L
    val expectedNs = oldHwNs + framesToNs(nextFrame - oldHwFrame, sampleRate)
    val newOriginNs = newHwNs - framesToNs(newHwFrame, sampleRate)
    // A new origin later than the expected instant needs no skip and reports -1. An equal instant
    // reports 0.
    if (expectedNs < newOriginNs) return -1L
    return nsToFrames(expectedNs - newOriginNs, sampleRate)
}
