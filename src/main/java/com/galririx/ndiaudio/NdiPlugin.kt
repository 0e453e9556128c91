/*
 * Connects a Flutter method channel to the Android side of an NDI audio app. Each Dart call is
 * dispatched by name in handle to stream settings, the streaming service, media-session lookups,
 * mDNS browsing or network queries, and is answered through its result. Blocking native discovery
 * runs on one background thread and posts its answer back to the main looper. Connectivity, NSD,
 * hardware-gain and debug-broadcast events also reach Dart over the same channel. One mDNS browse
 * and one LAN watch are kept at a time, and dispose must run once to unregister them, the receiver
 * and the executor.
 */
package com.galririx.ndiaudio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.nsd.NsdManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Every system call goes through the activity passed in; the messenger must be the one Dart uses
 * for the same channel name.
 */
class NdiPlugin(private val activity: MainActivity, messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, "com.galririx.ndiaudio/native")
    private val main = Handler(Looper.getMainLooper())
    /**
     * Because there is a single thread, discovery-server queries run one after another off the
     * main thread, so a slow query delays the next one instead of the UI.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Lazy, but stopBrowse calls release, so the first mdnsStart, mdnsStop or dispose builds it.
     */
    private val locks: NetworkLocks by lazy { NetworkLocks(activity) }

    private var browse: NsdBrowse? = null
    /**
     * Bumped by every stopBrowse; an mdnsStart compares it after the permission prompt to learn
     * whether it was superseded meanwhile.
     */
    private var browseGeneration = 0

    // Forwards the extras of a debug-settings broadcast to Dart as a JSON object.
    private val debugSettings = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without extras sends nothing to Dart.
            val extras = intent.extras ?: return
            val out = JSONObject()
            // Every key of the bundle is copied as it is, so Dart gets a flat object with one
            // entry per extra.
            for (key in extras.keySet()) out.put(key, extras.get(key))
            channel.invokeMethod("debugSettings", out.toString())
        }
    }

    init {
        // Set in init so Dart calls are served as soon as the plugin is constructed.
        channel.setMethodCallHandler { call, result -> handle(call, result) }
        // A hardware-key gain step changes the shared level; tell the panel.
        NdiVolumeSession.onGain = { main.post { channel.invokeMethod("gainChanged", it.toDouble()) } }
        registerDebugSettings()
    }

    private fun registerDebugSettings() {
        val filter = IntentFilter("com.galririx.ndiaudio.DEBUG_SETTINGS")
        // From API 33 an export flag can be given; EXPORTED lets broadcasts sent from outside the
        // app, such as from a shell, reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(debugSettings, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag") activity.registerReceiver(debugSettings, filter)
        }
    }

    // Reports Wi-Fi and Ethernet link changes to Dart as "lanChanged".
    private var lanCallback: ConnectivityManager.NetworkCallback? = null

    private fun startLanWatch(): Boolean {
        // Any earlier callback is unregistered first, so at most one is ever registered.
        stopLanWatch()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java) ?: return false
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = notifyLan(this)
            override fun onLost(network: Network) = notifyLan(this)

            // Fires on address/route changes.
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) =
                notifyLan(this)
        }
        // Matches Wi-Fi or Ethernet; the builder asks for INTERNET by default, and removing it
        // lets local networks without internet access match too.
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        // Returns true only when registration succeeded, and only then is lanCallback set, so a
        // rejected callback's events are dropped by notifyLan.
        return runCatching { connectivity.registerNetworkCallback(request, callback) }
            .onSuccess { lanCallback = callback }.onFailure {
                Log.w("NdiDiscovery", "ascolto delle reti locali rifiutato: $it")
            }.isSuccess
    }

    private fun notifyLan(callback: ConnectivityManager.NetworkCallback) {
        // Callbacks arrive on a connectivity thread; the identity check on the main thread drops
        // events from a callback that was replaced or stopped, even if they were queued before.
        main.post { if (lanCallback === callback) channel.invokeMethod("lanChanged", null) }
    }

    private fun stopLanWatch() {
        val callback = lanCallback ?: return
        // Cleared before unregistering, so events already posted by this callback fail the
        // identity check in notifyLan.
        lanCallback = null
        // Failures while unregistering are ignored; the watch counts as stopped either way.
        runCatching {
            activity.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
        }
    }

    fun dispose() {
        // The handler is removed first so no new Dart calls start while the rest is torn down.
        channel.setMethodCallHandler(null)
        activity.unregisterReceiver(debugSettings)
        NdiVolumeSession.onGain = null
        NdiVolumeSession.pageKeys = false
        stopLanWatch()
        stopBrowse()
        // shutdown lets a discovery query already running finish; its reply is still posted to the
        // main looper.
        io.shutdown()
    }

    private fun stopBrowse() {
        // Bumping first makes a pending mdnsStart permission callback see that it is out of date.
        browseGeneration++
        browse?.stop()
        browse = null
        // Released on every stop, also when no browse was running.
        locks.release()
    }

    /**
     * Playback capture needs API 29 (Q); every capability and service call gated on it is off
     * below that.
     */
    private val hasPlaybackCapture: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        // Each branch must answer result exactly once; branches that finish later hand result to a
        // callback or a posted task.
        when (call.method) {
            "initialize" -> result.success(NdiSender.nativeInitialize())

            "capabilities" -> result.success(mapOf(
                "systemAudio" to hasPlaybackCapture,
                "microphoneStream" to false,
                "usageFilters" to hasPlaybackCapture,
                "bufferTuning" to hasPlaybackCapture,
                "remoteVolume" to hasPlaybackCapture,
                "batteryExemption" to hasPlaybackCapture,
                "singleAppCapture" to hasPlaybackCapture,
                "playingApp" to hasPlaybackCapture,
                "broadcastPicker" to false,
                "multicastQueries" to true,
                "mdnsAnnounce" to true,
                "liveSenderReconfigure" to true,
            ))

            "discoveryServerReceivers" -> {
                val url = call.argument<String>("url").orEmpty()
                // A missing url becomes an empty string and a missing timeout 5000 ms.
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 5000
                io.execute {
                    val names = NdiSender.nativeDiscoveryServerReceivers(url, timeoutMs)
                    // A null array from the native query stays null for Dart; otherwise the array
                    // is sent as a list.
                    main.post { result.success(names?.toList()) }
                }
            }

            "wifiName" -> activity.wifiName { result.success(it) }

            "audioDefaults" -> result.success(mapOf(
                "burst" to AudioDefaults.burst(activity),
                "maxMultiplier" to AudioDefaults.maxMultiplier(activity),
                "ringBlocks" to 128,
                "halBurst" to AudioDefaults.halBurst(activity),
                "capturePeriod" to AudioDefaults.capturePeriod(),
                "sampleRate" to SAMPLE_RATE,
            ))

            "openApp" -> result.success(openApp(activity))

            // Opens a URL with whichever app handles it.
            "openUrl" -> {
                val url = call.argument<String>("url").orEmpty()
                // A launch failure, such as no app handling the URL, is swallowed; Dart always
                // gets null.
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                result.success(null)
            }

            "status" -> result.success(StreamState.statusMap(activity))

            "startStream" -> activity.startStream(result)

            "volumeKeys" -> {
                // Only an explicit true turns it on; false or a missing value turns it off.
                NdiVolumeSession.pageKeys = call.argument<Boolean>("on") == true
                result.success(null)
            }

            "configure" -> {
                val name = call.argument<String>("sourceName").orEmpty()
                val groups = call.argument<String>("groups").orEmpty()
                val clockAudio = call.argument<Boolean>("clockAudio") ?: false
                // Dart doubles arrive as Double; the default 1.0 is used when gain is absent.
                val gain = (call.argument<Double>("gain") ?: 1.0).toFloat()
                // Missing block counts are passed on as 0.
                val framesPerBlock = call.argument<Int>("framesPerBlock") ?: 0
                val ringBlocks = call.argument<Int>("ringBlocks") ?: 0
                val prefillBlocks = call.argument<Int>("prefillBlocks") ?: DEFAULT_PREFILL_BLOCKS
                val usageMedia = call.argument<Boolean>("usageMedia") ?: true
                val usageGame = call.argument<Boolean>("usageGame") ?: true
                val usageUnknown = call.argument<Boolean>("usageUnknown") ?: true
                val captureOnlyPackage = call.argument<String>("captureOnlyPackage").orEmpty()
                val mutePhone = call.argument<Boolean>("mutePhone") ?: true
                StreamState.configure(
                    activity, name, groups, clockAudio, gain, framesPerBlock, ringBlocks,
                    prefillBlocks, usageMedia, usageGame, usageUnknown, captureOnlyPackage,
                    mutePhone,
                )
                // A running stream is told to pick up the new settings.
                if (hasPlaybackCapture && NdiStreamingService.running) {
                    // startService on an already running service delivers this action to it
                    // instead of starting a second one.
                    activity.startService(Intent(activity, NdiStreamingService::class.java)
                        .setAction("com.galririx.ndiaudio.RECONFIGURE"))
                }
                result.success(null)
            }

            "setGain" -> {
                val gain = (call.argument<Double>("gain") ?: 1.0).toFloat()
                StreamState.setGain(activity, gain)
                // While streaming the gain is applied at once; otherwise it is only stored.
                if (hasPlaybackCapture && NdiStreamingService.running) {
                    NdiVolumeSession.applyGain(gain)
                }
                result.success(null)
            }

            "requestStop" -> {
                // Below Q there is no streaming service, so Dart just gets null.
                if (!hasPlaybackCapture) return result.success(null)
                activity.startService(Intent(activity, NdiStreamingService::class.java)
                    .setAction("com.galririx.ndiaudio.STOP"))
                result.success(null)
            }

            "muteLocalOutput" -> {
                // The && chain short-circuits, so PhoneSpeaker.mute runs only on Q or later while
                // the service runs; otherwise the answer is false.
                result.success(hasPlaybackCapture && NdiStreamingService.running &&
                    PhoneSpeaker.mute(activity))
            }

            "setAttachedHosts" -> {
                val hosts = call.argument<List<String>>("hosts").orEmpty()
                StreamState.setAttachedHosts(activity, hosts)
                result.success(null)
            }

            "setTexts" -> {
                @Suppress("UNCHECKED_CAST")
                val map = call.arguments as? Map<String, String> ?: emptyMap()
                StreamState.setTexts(activity, map)
                result.success(null)
            }

            "appSource" -> result.success(appSource(activity))

            // "next" and "previous" skip; anything else toggles play/pause.
            "mediaCommand" -> {
                val pkg = displayedPackage(activity)
                // With an empty package there is no controller, so every command below does
                // nothing.
                val controller = if (pkg.isEmpty()) null else AppSource.controller(activity, pkg)
                val controls = controller?.transportControls
                // A missing or unknown command toggles: pause when playing, otherwise play,
                // including when the playback state is null.
                when (call.argument<String>("command")) {
                    "next" -> controls?.skipToNext()
                    "previous" -> controls?.skipToPrevious()
                    else -> if (controller?.playbackState
                            ?.state == PlaybackState.STATE_PLAYING) controls?.pause() else controls?.play()
                }
                result.success(null)
            }

            "chosenPackage" -> result.success(StreamState.chosenPackage(activity))

            "pinChosenApp" -> result.success(StreamState.pinChosenApp(activity))

            "localNetworkAccess" -> activity.ensureLocalNetworkAccess { result.success(it) }

            "isBatteryExempt" -> result.success(activity.isBatteryExempt())

            "localSubnet" -> result.success(localSubnet())

            "dataPath" -> result.success(activity.filesDir.absolutePath)

            "mdnsStart" -> {
                stopBrowse()
                // Captured after stopBrowse's bump, so only a later start or stop can change it.
                val generation = browseGeneration
                activity.ensureLocalNetworkAccess { granted ->
                // A later mdnsStart or mdnsStop has superseded this request.
                if (generation != browseGeneration) return@ensureLocalNetworkAccess result.success(null)
                if (!granted) return@ensureLocalNetworkAccess result.error(
                    "local_network_denied", "local network access denied", null)
                // Locks are taken only after access is granted and are released by the next
                // stopBrowse.
                locks.acquire()
                val types = call.argument<List<String>>("types").orEmpty()
                val nsd = activity.getSystemService(NsdManager::class.java)
                // Without an NsdManager browse stays null and nothing starts, yet Dart still gets
                // success; each found row is forwarded as mdnsFound with its type.
                browse = nsd?.let { NsdBrowse(it) { type, row ->
                    channel.invokeMethod("mdnsFound", mapOf("type" to type, "row" to row))
                } }
                browse?.start(types)
                result.success(null)
            }
            }

            "mdnsStop" -> {
                stopBrowse()
                result.success(null)
            }

            "machineName" -> result.success(NdiStreamingService.machineName(activity))

            "lanWatchStart" -> { result.success(startLanWatch()) }

            "lanWatchStop" -> {
                stopLanWatch()
                result.success(null)
            }

            "openSystemSettings" -> when (call.argument<String>("which")) {
                "notificationAccess" -> {
                    runCatching { activity.startActivity(AppSource.settings()) }
                    result.success(null)
                }
                "usageAccess" -> {
                    runCatching { activity.startActivity(AppSource.usageSettings()) }
                    result.success(null)
                }
                "appDetails" -> {
                    val uri = Uri.fromParts("package", activity.packageName, null)
                    runCatching { activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)) }
                    result.success(null)
                }
                else -> activity.requestBatteryExemption(result)
            }

            "licenseText" -> {
                // Each file is read best-effort; one that can't be read is skipped.
                val licenses = listOf("libndi_licenses.txt", "bonjour.txt").mapNotNull { name ->
                    runCatching { activity.assets.open(name).bufferedReader().use { it.readText() } }.getOrNull()
                }
                // Readable files are joined by a blank line; if none can be read Dart gets an
                // empty string.
                result.success(licenses.joinToString("\n\n"))
            }

            else -> result.notImplemented()
        }
    }

    private fun displayedPackage(context: Context): String {
        val pinned = StreamState.chosenPackage(context)
        // A pinned package wins; otherwise the current package, or an empty string when there is
        // none.
        return pinned.ifEmpty { AppSource.currentPackage(context).orEmpty() }
    }

    // Launches the displayed app; reports whether the launch went through.
    private fun openApp(context: Context): Boolean {
        val pkg = displayedPackage(context)
        if (pkg.isEmpty()) return false
        // A package with no launch intent gives false without trying.
        val launch = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        return runCatching { activity.startActivity(launch) }.isSuccess
    }

    private fun appSource(context: Context): Map<String, Any?> {
        val pkg = displayedPackage(context)
        val shown = shownInfo(context, pkg)
        // The controller is looked up on every call, while label and icon come from the cache.
        val controller = if (pkg.isEmpty()) null else AppSource.controller(context, pkg)
        val metadata = controller?.metadata
        val info = mapOf(
            "package" to (shown?.pkg ?: ""),
            "label" to (shown?.label ?: ""),
            "icon" to shown?.png,
            "hasNotificationAccess" to AppSource.hasAccess(context),
            "hasUsageAccess" to AppSource.hasUsageAccess(context),
            "canControl" to (controller != null),
            "playing" to (controller?.playbackState?.state == PlaybackState.STATE_PLAYING),
            "title" to (metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: ""),
            "artist" to (metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: ""),
        )
        // The artwork bitmaps are not needed once the map is built.
        metadata?.let { for (key in ART_KEYS) it.getBitmap(key)?.recycle() }
        return info
    }

    // Label and encoded icon of the last package shown.
    private var infoCache: ShownInfo? = null

    private fun shownInfo(context: Context, pkg: String): ShownInfo? {
        if (pkg.isEmpty()) return null
        // The cache holds one entry, so showing A, then B, then A again rebuilds A's icon.
        infoCache?.let { if (it.pkg == pkg) return it }
        // When no info is found the cache is left as it was.
        val info = AppSource.infoFor(context, pkg) ?: return null
        val png = info.icon?.toPng()
        return ShownInfo(info.pkg, info.label, png).also { infoCache = it }
    }

    // A small bitmap icon is encoded as it is; anything else is drawn at 96x96 first.
    private fun android.graphics.drawable.Drawable.toPng(): ByteArray? = runCatching {
        val px = 96
        // For example, a 48x48 bitmap is encoded as it is, while a 192x192 bitmap or a vector
        // drawable is drawn scaled into a new 96x96 bitmap.
        val bitmap = (this as? android.graphics.drawable.BitmapDrawable)?.bitmap
            ?.takeIf { it.width <= px && it.height <= px }
            ?: android.graphics.Bitmap.createBitmap(px, px, android.graphics.Bitmap.Config.ARGB_8888).also {
                val canvas = android.graphics.Canvas(it)
                // Bounds fill the whole bitmap so draw scales the drawable to it.
                setBounds(0, 0, px, px)
                draw(canvas)
            }
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            .toByteArray()
    }.getOrNull()

    private class ShownInfo(val pkg: String, val label: String, val png: ByteArray?)

    private fun localSubnet(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
            .flatMap { it.interfaceAddresses }
            .firstOrNull { it.address is Inet4Address && it.address.isSiteLocalAddress && it.networkPrefixLength > 0 }
            ?.let { "${it.address.hostAddress}/${it.networkPrefixLength}" }
    }.getOrNull()

    private companion object {
        // Keys whose artwork bitmaps appSource recycles after reading the metadata.
        val ART_KEYS = arrayOf(
            MediaMetadata.METADATA_KEY_ART,
            MediaMetadata.METADATA_KEY_ALBUM_ART,
            MediaMetadata.METADATA_KEY_DISPLAY_ICON,
        )
    }
}
