/*
 * Holds capture block, ring and prefill sizes and the usage and UID filter, deriving block bytes
 * and milliseconds from framesPerBlock.
 */
package com.galririx.ndiaudio

data class CaptureConfig(
    val framesPerBlock: Int = 4096,
    val ringBlocks: Int = 128,
    val prefillBlocks: Int = DEFAULT_PREFILL_BLOCKS,
    val usageMedia: Boolean = true,
    val usageGame: Boolean = true,
    val usageUnknown: Boolean = true,
    val captureUid: Int = -1
) {
    val blockBytes: Int get() = framesPerBlock * BYTES_PER_FRAME
    val blockMillis: Double get() = framesPerBlock * 1000.0 / SAMPLE_RATE

    /**
     * True only when no UID is set and all three usage flags are off.
     */
    val hasNoRule: Boolean
        get() = captureUid < 0 && !usageMedia && !usageGame && !usageUnknown

    fun differsOnlyInFilter(other: CaptureConfig): Boolean {
        // Equal configs return false, so some field must actually change.
        if (this == other) return false
        // Copying other's filter fields onto this makes equality hold exactly when every
        // non-filter field already matches.
        return copy(
            usageMedia = other.usageMedia,
            usageGame = other.usageGame,
            usageUnknown = other.usageUnknown,
            captureUid = other.captureUid
        ) == other
    }
}
