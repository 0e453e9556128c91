/*
 * Holds sender settings; an unspecified name falls back to DEFAULT_SOURCE_NAME.
 */
package com.galririx.ndiaudio

const val DEFAULT_SOURCE_NAME = "Mobile Audio"

/**
 * Defaults: empty groups and audio clocking off.
 */
data class SenderConfig(
    val name: String = DEFAULT_SOURCE_NAME,
    val groups: String = "",
    val clockAudio: Boolean = false,
)
