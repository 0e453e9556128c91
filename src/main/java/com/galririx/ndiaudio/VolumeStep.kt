/*
 * Lists the five volume actions: raise, lower, mute, unmute, toggle.
 */
package com.galririx.ndiaudio

enum class VolumeStep { RAISE, LOWER, MUTE, UNMUTE, TOGGLE_MUTE }
