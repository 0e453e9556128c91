package com.galririx.ndiaudio

import kotlin.math.max

class AudioSendPacer(private val blockNs: Long) {
    private var offsetNs = 0L
    private var lastStart = Long.MIN_VALUE

    /** Istante di invio: se la scadenza resta indietro di oltre due blocchi
     * rispetto all'ultimo invio l'offset si riallinea, e tra due invii passa
     * almeno mezzo blocco. */
    fun target(dueNs: Long): Long {
        val due = dueNs + offsetNs
        val last = lastStart
        if (last == Long.MIN_VALUE) return due
        val distance = last - due
        val spaced = when {
            distance > blockNs * 2 -> {
                // The new offset puts this deadline one block after the last start and is kept for
                // later calls.
                offsetNs = last + blockNs - dueNs
                dueNs + offsetNs
            }
            else -> due
        }
        // Sends are at least half a block apart, e.g. 10 ms after the last start for a 20 ms
        // block.
        return max(spaced, last + blockNs / 2)
    }

    fun sent(startNs: Long) {
        lastStart = startNs
    }
}
