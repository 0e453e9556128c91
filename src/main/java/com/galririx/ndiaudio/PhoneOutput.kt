package com.galririx.ndiaudio

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/** Starting gain of the stream. */
const val DEFAULT_GAIN_DB = -18      // -18 dB ≈ ×0.13

/**
 * Volume levels shown to the system, one decibel each from [MIN_GAIN_DB] up to
 * unity; level 0 is silence.
 */
const val VOLUME_STEPS = 40
/**
 * Level = dB + 40: level 40 is 0 dB, level 1 is -39 dB, level 0 is silence.
 */
const val MIN_GAIN_DB = -40

/** Linear gain for a decibel value; at or below [MIN_GAIN_DB] it is silence. */
fun gainLinear(db: Int): Float = if (db <= MIN_GAIN_DB) 0f else 10.0.pow(db / 20.0).toFloat()

/** The volume level for a linear gain. */
fun volumeLevel(gain: Float): Int {
    if (gain <= 0f) return 0
    // Example: gain 0.5 is about -6.02 dB, rounds to -6, level 34; gains above 1 clamp to level
    // 40.
    val db = (20.0 * log10(gain.toDouble())).roundToInt().coerceIn(MIN_GAIN_DB, 0)
    return db - MIN_GAIN_DB
}

/** The gain this fader position asks for. */
fun levelGain(level: Int): Float = gainLinear(level.coerceIn(0, VOLUME_STEPS) - VOLUME_STEPS)

/** The level one volume step leads to. */
fun nextVolumeLevel(step: VolumeStep, current: Int, previous: Int): Int = when (step) {
    VolumeStep.RAISE -> current + 1
    VolumeStep.LOWER -> current - 1
    // previous is raised to at least 1, so toggling off mute is never silent.
    VolumeStep.TOGGLE_MUTE -> if (current == 0) previous.coerceAtLeast(1) else 0
    VolumeStep.MUTE -> 0
    // Unmuting always means audible, whatever the level was left at.
    VolumeStep.UNMUTE -> previous.coerceAtLeast(1)
}.coerceIn(0, VOLUME_STEPS)

/** The saved media volume to restore while the current one is still zero, else null. */
fun mediaVolumeToRestore(current: Int, saved: Int): Int? = if (current != 0) null else saved

/**
 * Hooks the volume keys to the NDI gain and, when asked, mutes the phone speaker.
 * Failures are only logged. Returns whether the speaker was muted.
 */
fun startPhoneOutput(
    muteSpeaker: Boolean,
    startVolumeKeys: () -> Unit,
    muteMedia: () -> Boolean,
    log: (String) -> Unit,
): Boolean {
    // A failure hooking the keys does not stop the speaker from being muted.
    try {
        startVolumeKeys()
    } catch (e: Exception) {
        log("tasti del volume non agganciati al volume NDI: $e")
    }
    // muteMedia is never called unless muting was asked for.
    if (!muteSpeaker) return false
    return try {
        val muted = muteMedia()
        if (!muted) log("speaker del telefono non silenziato")
        muted
    } catch (e: Exception) {
        log("speaker del telefono non silenziato: $e")
        false
    }
}
