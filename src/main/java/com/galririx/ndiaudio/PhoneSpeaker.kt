package com.galririx.ndiaudio

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.util.Log

/**
 * Guardia dell'altoparlante del telefono per la durata del cast: muta il volume media e
 * ripristina, alla chiusura, quello salvato prima del muto.
 */
object PhoneSpeaker {
    private const val TAG = "NDI"
    private const val PREFS = "ndi_phone_speaker"
    private const val SAVED = "savedMediaVolume"

    private fun audio(context: Context): AudioManager? =
        context.getSystemService(AudioManager::class.java)

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Vero se il flusso media è davvero a zero. */
    fun isMuted(context: Context): Boolean = runCatching {
        // A missing AudioManager compares null with 0, and a thrown exception falls back to the
        // default, so both report "not muted".
        audio(context)?.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
    }.getOrDefault(false)

    /**
     * Mette a zero il volume media e ricorda quello toccato. Vero solo se, dopo il comando,
     * il volume risulta davvero a zero.
     */
    fun mute(context: Context): Boolean {
        try {
            val manager = audio(context) ?: return false
            // Fixed volume returns before anything is saved, so a later restore finds nothing to
            // undo.
            if (manager.isVolumeFixed) return false   // volume fisso: non si tocca
            val prefs = prefs(context)
            // Si ricorda solo il primo valore: muto su muto non sostituisce il volume vero.
            if (!prefs.contains(SAVED)) {
                // commit() writes synchronously, so the saved volume is on disk before the volume
                // is changed.
                prefs.edit().putInt(SAVED, manager.getStreamVolume(AudioManager.STREAM_MUSIC)).commit()
            }
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            // The volume is read back instead of trusting setStreamVolume, and the result is what
            // the caller gets.
            val muted = manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
            if (!muted) prefs.edit().remove(SAVED).commit()   // nulla toccato → nulla da restituire
            return muted
        } catch (error: Exception) {
            // Il muto manca, ma il cast va avanti.
            Log.w(TAG, "speaker del telefono non silenziato", error)
            return false
        }
    }

    fun restore(context: Context) {
        val prefs = prefs(context)
        if (!prefs.contains(SAVED)) return
        try {
            // Returning inside try still runs finally, so the saved key is cleared even without an
            // AudioManager.
            val manager = audio(context) ?: return
            // `mediaVolumeToRestore` decide se e a quale volume tornare.
            mediaVolumeToRestore(manager.getStreamVolume(AudioManager.STREAM_MUSIC), prefs.getInt(SAVED, 0))
                ?.let { manager.setStreamVolume(AudioManager.STREAM_MUSIC, it, 0) }
        } catch (error: Exception) {
            Log.w(TAG, "volume del telefono non ripristinato", error)
        } finally {
            prefs.edit().remove(SAVED).commit()   // anche dopo un errore: niente ripristini fantasma
        }
    }
}
