/*
 * Checks the rules behind individual helpers directly rather than through channel replies. It
 * covers which app counts as picked inside a consent window, how the phone's music volume is saved
 * and restored, how NSD browsing queues and retries resolves, and how the volume keys step, mute
 * and unmute the gain. Each test sets shadowed system state, calls the helper and asserts on the
 * state that results.
 */
package com.galririx.ndiaudio

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.media.AudioManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun pinChosenAppLooksOnlyInsideTheConsentWindow() {
        val screen = Screen()
        screen.installApp("com.example.player")
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        // With no consent window recorded, nothing is pinned.
        assertEquals("", StreamState.pinChosenApp(context))
        val start = System.currentTimeMillis()
        usage.addEvent("com.example.player", start + 500, UsageEvents.Event.ACTIVITY_RESUMED)
        // A window that ends before it starts, here start+1000 to start, matches nothing.
        StreamState.setConsentWindow(context, start + 1000, start)
        assertEquals("", StreamState.pinChosenApp(context))
        // Resumed after the consent returned: not the app that was picked.
        StreamState.setConsentWindow(context, start, start + 400)
        assertEquals("", StreamState.pinChosenApp(context))
        // Not installed: no uid to capture.
        usage.addEvent("com.example.gone", start + 700, UsageEvents.Event.ACTIVITY_RESUMED)
        // In the window start to start+1000, the last app resumed is com.example.gone at +700,
        // which is not installed, so nothing is pinned even though the player at +500 is also
        // inside. Ending the window at +600 leaves the player last, and it is chosen.
        StreamState.setConsentWindow(context, start, start + 1000)
        assertEquals("", StreamState.pinChosenApp(context))
        assertEquals("com.example.player", AppSource.chosenApp(context, start, start + 600)?.pkg)
    }

    @Test
    fun phoneSpeakerRestoresTheFirstSavedVolumeOnlyWhileStillMuted() {
        val audio = context.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        // The second mute must not overwrite the saved 7 with the already muted level, so restore
        // brings back 7.
        assertTrue(PhoneSpeaker.mute(context))
        assertTrue(PhoneSpeaker.mute(context))
        PhoneSpeaker.restore(context)
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // The user raised the volume during the stream: it stays.
        PhoneSpeaker.mute(context)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // Restore acts only while the stream is still at the muted level, so the user's 3 stays.
        PhoneSpeaker.restore(context)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Nothing saved, nothing restored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        PhoneSpeaker.restore(context)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun nsdBrowseResolvesOneAtATimeAndRetriesAfterTheOthers() {
        val manager = context.getSystemService(NsdManager::class.java)!!
        val nsd = shadowOf(manager)
        val rows = ArrayList<String>()
        val browse = NsdBrowse(manager) { _, row -> rows += row }
        val main = shadowOf(Looper.getMainLooper())
        // A resolves first while B waits. A's failure sends it to the back after a 300 ms wait, so
        // B resolves next.
        browse.start(listOf("_ndi._tcp."))
        main.idle()
        fun found(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = "_ndi._tcp." }
        val a = found("A")
        val b = found("B")
        val gone = found("Gone")
        nsd.getDiscoveryListeners("_ndi._tcp.")!!.single().run {
            onServiceFound(a); onServiceFound(b); onServiceFound(a); onServiceFound(gone); onServiceLost(gone)
        }
        main.idle()
        // Only one resolve runs at a time, so B has no listener while A is out.
        assertTrue(nsd.getResolveListeners(b).isNullOrEmpty())
        nsd.getResolveListeners(a)!!.single().onResolveFailed(a, NsdManager.FAILURE_INTERNAL_ERROR)
        main.idle()
        assertTrue(nsd.getResolveListeners(b).isNullOrEmpty())
        // After the 300 ms wait the next resolve starts, and it is B's, not A's retry.
        main.idleFor(Duration.ofMillis(300))
        fun resolved(info: NsdServiceInfo, last: Int = 0) = NsdServiceInfo().apply {
            serviceName = info.serviceName; host = InetAddress.getByName("10.0.0.$last"); port = 5960
        }
        nsd.getResolveListeners(b)!!.single().onServiceResolved(resolved(b, 2))
        main.idle()
        // A's retry comes after B; Gone, lost before its turn, is never resolved.
        repeat(4) {
            nsd.getResolveListeners(a)!!.last().onResolveFailed(a, NsdManager.FAILURE_INTERNAL_ERROR)
            main.idleFor(Duration.ofMillis(300))
        }
        // One first try plus four retries makes five. After the fifth failure no sixth resolve
        // starts, and only B's success became a row.
        assertEquals(5, nsd.getResolveListeners(a)!!.size)
        assertTrue(nsd.getResolveListeners(gone).isNullOrEmpty())
        assertEquals(listOf("B\t10.0.0.2:5960"), rows)
        browse.stop()
    }

    @Test
    fun volumeKeysStepMuteAndReturnToTheLastAudibleLevel() {
        val screen = Screen()
        screen.call("setGain", mapOf("gain" to levelGain(30).toDouble()))
        screen.call("volumeKeys", mapOf("on" to true))
        fun press(code: Int): Boolean {
            // Each press sends a down and an up, as a real key does; only the down's answer is
            // returned.
            val handled = screen.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            screen.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            return handled
        }
        press(KeyEvent.KEYCODE_VOLUME_DOWN)
        // From level 30, a step down gives 29. Mute drops the gain to 0, and a second mute brings
        // back 29, the last audible level.
        assertEquals(29, volumeLevel(StreamState.gain(context)))
        press(KeyEvent.KEYCODE_VOLUME_MUTE)
        assertEquals(0f, StreamState.gain(context))
        press(KeyEvent.KEYCODE_VOLUME_MUTE)
        assertEquals(29, volumeLevel(StreamState.gain(context)))
        // Keys other than the volume ones are not consumed.
        assertFalse(press(KeyEvent.KEYCODE_A))
        screen.call("volumeKeys", mapOf("on" to false))
    }
}
