/*
 * Accepts one PCM block in a ByteBuffer plus its frame count.
 */
package com.galririx.ndiaudio

import java.nio.ByteBuffer

internal interface AudioSink {
    fun send(pcm: ByteBuffer, frames: Int)
}
