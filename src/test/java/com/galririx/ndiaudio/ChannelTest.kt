/*
 * Plays the Dart side of the method channel against a real MainActivity under Robolectric. Each
 * test sends calls through Screen and checks three things: the replies, the calls Screen received
 * from the native side, and what reached the shadowed system services. Permission and activity
 * results are fed back by hand, so a reply that waits on the user can be seen unanswered before
 * and answered after. The test that changes SDK_INT restores it in a finally.
 */
package com.galririx.ndiaudio

import android.Manifest
import android.app.Activity
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.ISessionController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh Screen with no earlier
     * activity, permission requests or received calls.
     */
    private val screen = Screen()
    private val activity get() = screen.activity

    @Test
    fun initializeStartsTheNdiLibrary() {
        assertEquals(true, screen.call("initialize").value)
    }

    @Test
    fun capabilitiesFollowTheApiLevel() {
        // capabilities answers a map of flags; at the API level these tests run on, playback
        // capture is offered and a microphone stream is not.
        val caps = screen.call("capabilities").value as Map<*, *>
        assertEquals(true, caps["systemAudio"])
        assertEquals(false, caps["microphoneStream"])
    }

    @Test
    fun discoveryServerReceiversAnswersFromTheServer() {
        // discoveryReceivers sets, per Discovery Server URL, the receiver names NdiSender reports;
        // the reply comes later, so it is awaited.
        NdiSender.discoveryReceivers = mapOf("http://10.0.0.5:5959" to listOf("Desk", "Stage"))
        val reply = screen.await(screen.call("discoveryServerReceivers", mapOf("url" to "http://10.0.0.5:5959", "timeoutMs" to 100)))
        assertEquals(listOf("Desk", "Stage"), reply.value)
    }

    @Test
    fun wifiNameDropsTheQuotes() {
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Studio") }
        shadowOf(activity.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        // A call while the location request is open waits for the same answer.
        val first = screen.call("wifiName")
        // Both calls are queued behind this one request; the second does not ask again, which the
        // identity check below confirms.
        val request = shadowOf(activity).lastRequestedPermission
        val second = screen.call("wifiName")
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        assertTrue(request === shadowOf(activity).lastRequestedPermission && !first.answered && !second.answered)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Feeding the grant answers every queued call at once with the current SSID, quotes
        // removed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("Studio", "Studio"), listOf(first.value, second.value))
        // With the permission now held, an unknown SSID is answered at once as null.
        shadowOf(info).setSSID(WifiManager.UNKNOWN_SSID)
        val unknown = screen.call("wifiName")
        assertTrue(unknown.answered && unknown.value == null)
        // Denied on a new start of the app.
        shadowOf(activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A new Screen brings a new activity with empty queues, so this call asks again and the
        // denial answers it with null.
        val other = Screen()
        val denied = other.call("wifiName")
        val asked = shadowOf(other.activity).lastRequestedPermission
        assertFalse(denied.answered)
        other.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(denied.answered && denied.value == null)
    }

    @Test
    fun audioDefaultsAreWholeHalBursts() {
        val defaults = screen.call("audioDefaults").value as Map<*, *>
        // The suggested burst must be a whole number of HAL bursts, so the remainder of burst
        // divided by halBurst is zero.
        assertEquals(0, defaults["burst"] as Int % defaults["halBurst"] as Int)
        assertEquals(48000, defaults["sampleRate"])
    }

    @Test
    fun playingAppIsDescribedOpenedAndControlled() {
        val pkg = "com.example.player"
        screen.installApp(pkg)
        // The session's side records what the controller asks of it.
        val asked = ArrayList<String>()
        // Every binder call lands in this proxy, which returns null for all of them except
        // hashCode; a null from a method with an Int return would throw on unboxing.
        val binder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { proxy, method, _ ->
            asked += method.name
            if (method.name == "hashCode") System.identityHashCode(proxy) else null
        } as ISessionController
        val controller = MediaController(activity, MediaSession.Token(Process.myUid(), binder))
        shadowOf(controller).setPackageName(pkg)
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Song").putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build())
        shadowOf(activity.getSystemService(MediaSessionManager::class.java)).addController(controller)

        val info = screen.call("appSource").value as Map<*, *>
        // appSource describes the one playing controller: package, label, title and artist from
        // its metadata, the playing flag from its state, and the icon as bytes.
        assertEquals(listOf(pkg, "Player", "Song", "Band", true), listOf(info["package"], info["label"], info["title"], info["artist"], info["playing"]))
        assertTrue((info["icon"] as ByteArray).isNotEmpty())
        assertEquals(true, screen.call("openApp").value)
        assertEquals(pkg, shadowOf(activity).nextStartedActivity.component?.packageName)
        // toggle on a playing session asks for pause; the filter keeps only transport calls out of
        // everything the binder saw.
        screen.call("mediaCommand", mapOf("command" to "toggle"))
        screen.call("mediaCommand", mapOf("command" to "next"))
        assertEquals(listOf("pause", "next"), asked.filter { it in setOf("play", "pause", "next", "previous") })
    }

    @Test
    fun openUrlAndSettingsPagesStartTheirActivities() {
        screen.call("openUrl", mapOf("url" to "https://ndi.video"))
        assertEquals("https://ndi.video", shadowOf(activity).nextStartedActivity.dataString)
        screen.call("openSystemSettings", mapOf("which" to "notificationAccess"))
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        screen.call("openSystemSettings", mapOf("which" to "usageAccess"))
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        screen.call("openSystemSettings", mapOf("which" to "appDetails"))
        assertEquals("package:${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun batteryRequestAnswersTheExemptionOnceBack() {
        assertEquals(false, screen.call("isBatteryExempt").value)
        val reply = screen.call("openSystemSettings", mapOf("which" to "battery"))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.action)
        // The reply stays open while the settings request is out; receiveResult then delivers the
        // activity result, and the exemption is read at that moment, after the shadow changed.
        assertFalse(reply.answered)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(true, reply.value)
        assertEquals(true, screen.call("isBatteryExempt").value)
    }

    @Test
    fun localAnswersNeedNoPermissionBelowApi37() {
        // Below API 37, access is granted without asking; localSubnet is answered either as null
        // or as an address of digits and dots, a slash, and a prefix length.
        assertEquals(true, screen.call("localNetworkAccess").value)
        assertEquals(activity.filesDir.absolutePath, screen.call("dataPath").value)
        val subnet = screen.call("localSubnet")
        assertTrue(subnet.answered && (subnet.value == null || Regex("[\\d.]+/\\d+").matches(subnet.value as String)))
    }

    @Test
    fun localNetworkFromApi37WaitsForTheUsersChoice() {
        // SDK_INT is forced to 37 by reflection so the permission path runs.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        try {
            // mdnsStart and localNetworkAccess both wait on one ACCESS_LOCAL_NETWORK request. The
            // denial answers the browse with the error local_network_denied and the access query
            // with false.
            val browse = screen.call("mdnsStart", mapOf("types" to listOf("_ndi._tcp.")))
            val access = screen.call("localNetworkAccess")
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf("android.permission.ACCESS_LOCAL_NETWORK"), request.requestedPermissions.toList())
            assertFalse(browse.answered || access.answered)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals("local_network_denied", browse.errorCode)
            assertEquals(false, access.value)
        } finally {
            // Set back to 35 even when an assertion above fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun machineNameJoinsDeviceNameAndAndroidId() {
        Settings.Global.putString(activity.contentResolver, Settings.Global.DEVICE_NAME, "Stage #1 phone")
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "9f8e7d6c")
        // Worked case: the device name Stage #1 phone loses its #, and 7d6c, the last four
        // characters of ANDROID_ID 9f8e7d6c, follows a hyphen.
        assertEquals("Stage 1 phone-7d6c", screen.call("machineName").value)
    }

    @Test
    fun licenseTextJoinsBothFiles() {
        val text = screen.call("licenseText").value as String
        // The two files are joined by one blank line, the NDI text first and the Bonjour terms
        // after.
        assertTrue(text.startsWith("The NDI SDK") && "\n\nThe licence terms of Apple's Bonjour" in text)
    }

    @Test
    fun lanWatchReportsLinkChangesUntilStopped() {
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        // lanWatchStart registers exactly one network callback. Firing onAvailable on it sends
        // lanChanged to the screen once the looper idles, and lanWatchStop unregisters the
        // callback.
        assertEquals(true, screen.call("lanWatchStart").value)
        connectivity.networkCallbacks.single().onAvailable(manager.activeNetwork!!)
        screen.idle()
        assertEquals(listOf("lanChanged"), screen.received.map { it.method })
        screen.call("lanWatchStop")
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun volumeKeysMoveTheGainWhenTheScreenAsks() {
        screen.call("setGain", mapOf("gain" to 0.5))
        val up = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        // While volumeKeys is off, the key falls through to the activity and is not consumed.
        assertFalse(activity.dispatchKeyEvent(up))
        screen.call("volumeKeys", mapOf("on" to true))
        assertTrue(activity.dispatchKeyEvent(up))
        screen.idle()
        // One step up from gain 0.5 is expected to land exactly on level 35; the new gain is sent
        // to the screen as gainChanged and also stored in StreamState.
        val gain = screen.received.single { it.method == "gainChanged" }.arguments as Double
        assertEquals(levelGain(35).toDouble(), gain, 1e-6)
        assertEquals(gain.toFloat(), StreamState.gain(activity))
        screen.call("volumeKeys", mapOf("on" to false))
    }

    @Test
    fun settingsCallsShowInTheStatus() {
        // The gain of 0.25 from configure is overridden by the later setGain. framesPerBlock 50
        // comes back as 96, and the hosts come back with the duplicate dropped and in sorted
        // order.
        screen.call("configure", mapOf("sourceName" to "Desk", "gain" to 0.25, "framesPerBlock" to 50))
        screen.call("setGain", mapOf("gain" to 0.75))
        screen.call("setAttachedHosts", mapOf("hosts" to listOf("10.0.0.9", "10.0.0.2", "10.0.0.9")))
        screen.call("setTexts", mapOf("stop" to "Ferma"))
        val status = screen.call("status").value as Map<*, *>
        assertEquals(listOf(StreamState.STOPPED, 0.75f, listOf("10.0.0.2", "10.0.0.9")),
            listOf(status["state"], status["gain"], status["attachedHosts"]))
        assertEquals("Desk", StreamState.senderConfig(activity).name)
        assertEquals(96, StreamState.captureConfig(activity).framesPerBlock)
        assertEquals("Ferma", StreamState.text(activity, "stop"))
    }

    @Test
    fun debugSettingsBroadcastReachesTheScreen() {
        // The debug broadcast's extras reach the screen as one JSON string under debugSettings.
        activity.sendBroadcast(Intent("com.galririx.ndiaudio.DEBUG_SETTINGS").putExtra("framesPerBlock", 480))
        screen.idle()
        val json = screen.received.single { it.method == "debugSettings" }.arguments as String
        assertEquals(480, JSONObject(json).getInt("framesPerBlock"))
    }

    @Test
    fun unknownCallIsNotImplemented() {
        // A method the plugin does not know is seen here as errorCode notImplemented.
        assertEquals("notImplemented", screen.call("rewind").errorCode)
    }

    @Test
    fun mdnsReportsResolvedServicesUntilStopped() {
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        screen.call("mdnsStart", mapOf("types" to listOf("_ndi._tcp.")))
        // A found service is resolved before it is reported; the row joins the name, a tab and
        // host:port, and is sent together with its type.
        val found = NsdServiceInfo().apply { serviceName = "DESK (Mix)"; serviceType = "_ndi._tcp." }
        nsd.getDiscoveryListeners("_ndi._tcp.")!!.single().onServiceFound(found)
        screen.idle()
        val resolved = NsdServiceInfo().apply {
            serviceName = "DESK (Mix)"; host = InetAddress.getByName("192.168.1.20"); port = 5961
        }
        nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
        screen.idle()
        assertEquals(mapOf("type" to "_ndi._tcp.", "row" to "DESK (Mix)\t192.168.1.20:5961"),
            screen.received.single { it.method == "mdnsFound" }.arguments)
        screen.call("mdnsStop")
        assertTrue(nsd.getDiscoveryListeners("_ndi._tcp.").isNullOrEmpty())
    }

    @Test
    fun appPickedDuringTheConsentIsPinned() {
        // The home app carries the HOME category. Although it resumes last inside the consent
        // window, the player is expected as the pick.
        screen.installApp("com.example.player")
        screen.installApp("com.example.home", Intent.CATEGORY_HOME)
        // RECORD_AUDIO is already granted, so startStream goes straight to the consent activity
        // and the consent window opens now.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val started = screen.call("startStream")
        val usage = shadowOf(activity.getSystemService(UsageStatsManager::class.java))
        // The sleeps advance the clock, so each event falls at its own time between the consent's
        // start and its result.
        SystemClock.sleep(1000)
        usage.addEvent("com.example.player", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        SystemClock.sleep(1000)
        usage.addEvent("com.example.home", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        SystemClock.sleep(1000)
        // Cancelling the consent answers false but still records the window, so the pick can be
        // made afterwards.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, started.value)
        // Nothing is chosen until pinChosenApp runs; after it, chosenPackage returns the same
        // package.
        assertEquals("", screen.call("chosenPackage").value)
        assertEquals("com.example.player", screen.call("pinChosenApp").value)
        assertEquals("com.example.player", screen.call("chosenPackage").value)
    }
}
