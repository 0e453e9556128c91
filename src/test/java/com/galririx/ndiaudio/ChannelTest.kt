package com.galririx.ndiaudio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val screen = Screen()

    @Test
    fun initializeStartsTheNdiLibrary() {
        assertEquals(true, screen.call("initialize").value)
    }
}
