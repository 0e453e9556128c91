package com.galririx.ndiaudio

/**
 * Values used by the sender. StreamState.senderConfig fills them from the preferences with these
 * same defaults.
 */
data class SenderConfig(
    val name: String = DEFAULT_SOURCE_NAME,
    val groups: String = "",
    val clockAudio: Boolean = false,
)
