package com.galririx.ndiaudio

import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.VolumeProvider
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

/**
 * Remote volume control for NDI output, so the physical volume keys drive the
 * stream gain instead of the phone's media volume.
 */
class NdiVolumeSession(context: Context, private val onStop: () -> Unit) {
    private val context = context.applicationContext
    private var session: MediaSession? = null

    /**
     * The provider starts at the stored gain's level, so the system sees the saved volume before
     * any key is pressed.
     */
    private val provider = object : VolumeProvider(
        VolumeProvider.VOLUME_CONTROL_ABSOLUTE, VOLUME_STEPS, storedLevel()
    ) {
        // Relative adjustments come with a direction.
        override fun onAdjustVolume(direction: Int) {
            adjust(stepOf(direction) ?: return)
        }

        // Absolute moves carry where the volume should end up rather than a direction.
        override fun onSetVolumeTo(volume: Int) = setLevel(volume)
    }

    private fun storedLevel(): Int = volumeLevel(StreamState.gain(context))

    private fun adjust(step: VolumeStep) {
        // previousLevel is shared by all sessions, so a toggle-mute returns to the last audible
        // level set anywhere.
        setLevel(nextVolumeLevel(step, provider.currentVolume, previousLevel))
    }

    private fun setLevel(value: Int) {
        // A session that is no longer the active one cannot move the gain, even if its provider
        // still gets calls.
        if (active !== this) return
        // saveLevel clamps to 0..VOLUME_STEPS, so currentVolume never goes past the provider's
        // maximum.
        val level = saveLevel(context, value)
        NdiSender.nativeSetGain(levelGain(level))
        provider.currentVolume = level
    }

    /** Show a gain set outside this session on the provider. */
    fun syncGain(gain: Float) {
        val level = volumeLevel(gain)
        // Level 0 never overwrites previousLevel, so unmuting after an outside mute returns to
        // audible.
        if (level > 0) previousLevel = level
        provider.currentVolume = level
    }

    fun start(title: String) {
        // Any earlier session of this instance is released first, so at most one is held.
        stop()
        // Unmuting from an idle muted stream should restore the last audible level.
        storedLevel().takeIf { it > 0 }?.let { previousLevel = it }
        val created = MediaSession(context, "K-Connect NDI")
        created.setCallback(object : MediaSession.Callback() {
            override fun onStop() = this@NdiVolumeSession.onStop()
        }, Handler(Looper.getMainLooper()))
        // Route volume to our provider instead of the phone's media volume.
        created.setPlaybackToRemote(provider)
        created.setMetadata(
            MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build()
        )
        // Present the session as playing, with stop as its only action.
        created.setPlaybackState(
            PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0L, 1.0f)
                .setActions(PlaybackState.ACTION_STOP)
                .build()
        )
        created.isActive = true
        session = created
        // Becoming active last means setLevel stays a no-op until the session is fully set up.
        active = this
    }

    fun stop() {
        // Stopping an older instance leaves a newer active one in place.
        if (active === this) active = null
        session?.apply {
            isActive = false
            release()
        }
        session = null
    }

    companion object {
        @Volatile
        private var active: NdiVolumeSession? = null
        @Volatile
        private var previousLevel = volumeLevel(gainLinear(DEFAULT_GAIN_DB))
        // Lets the volume keys steer the gain even when no session is active.
        @Volatile
        var pageKeys = false

        // Notified whenever a level is saved.
        @Volatile
        var onGain: ((Float) -> Unit)? = null

        /**
         * Static, so handleKey can save a level while no session exists.
         */
        private fun saveLevel(context: Context, value: Int): Int {
            val level = value.coerceIn(0, VOLUME_STEPS)
            if (level > 0) previousLevel = level
            val gain = levelGain(level)
            StreamState.setGain(context, gain)
            onGain?.invoke(gain)
            return level
        }

        /**
         * Apply a gain change that did not come through a session, keeping an
         * active one honest about where the volume sits.
         */
        fun applyGain(gain: Float) {
            NdiSender.nativeSetGain(gain)
            // Only the provider display follows; syncGain neither saves nor sets the native gain
            // again.
            active?.syncGain(gain)
        }

        /** Route the physical volume keys, whatever the screen is doing. */
        fun handleKey(context: Context, keyCode: Int, down: Boolean): Boolean {
            val session = active
            // Without a session, and unless the page asked for them, the keys stay
            // with the system.
            if (session == null && !pageKeys) return false
            val step = when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> VolumeStep.RAISE
                KeyEvent.KEYCODE_VOLUME_DOWN -> VolumeStep.LOWER
                KeyEvent.KEYCODE_VOLUME_MUTE -> VolumeStep.TOGGLE_MUTE
                else -> return false
            }
            // Key-up is consumed, but only key-down moves the level.
            if (!down) return true
            // An active session adjusts through its provider; otherwise only the
            // stored level changes.
            if (session != null) session.adjust(step)
            else saveLevel(context, nextVolumeLevel(step, volumeLevel(StreamState.gain(context)), previousLevel))
            return true
        }

        private fun stepOf(direction: Int): VolumeStep? = when (direction) {
            AudioManager.ADJUST_RAISE -> VolumeStep.RAISE
            AudioManager.ADJUST_LOWER -> VolumeStep.LOWER
            AudioManager.ADJUST_TOGGLE_MUTE -> VolumeStep.TOGGLE_MUTE
            AudioManager.ADJUST_MUTE -> VolumeStep.MUTE
            AudioManager.ADJUST_UNMUTE -> VolumeStep.UNMUTE
            else -> null
        }
    }
}
