/*
 * Keeps the cast configuration and the live stream status in one private preferences file, so the
 * side that configures the cast and the side that runs it share values by key instead of by direct
 * calls. configure and the single-value setters write settings that senderConfig and captureConfig
 * read back with defaults and clamps. publish and heartbeat write the status, and statusMap turns
 * the heartbeat into an age so a reader can tell a stale state.
 */
package com.galririx.ndiaudio

import android.content.Context

/**
 * Legge e scrive, in un solo punto, la configurazione del cast e lo stato del flusso,
 * conservati nelle `SharedPreferences`. Le scritture usano `apply()` (asincrone).
 */
object StreamState {
    private const val PREFS = "ndi_native"
    const val HEARTBEAT_INTERVAL_MS = 2_000L

    /**
     * The status values written by publish; statusMap reports STOPPED when no state was ever
     * published.
     */
    const val STARTING = "starting"
    const val STREAMING = "streaming"
    const val STOPPED = "stopped"
    const val ERROR = "error"

    /**
     * Goes through the application context, so any Context passed in reaches the same file.
     */
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Salva la configurazione che il servizio leggerà all'avvio. */
    fun configure(
        context: Context,
        sourceName: String,
        groups: String,
        clockAudio: Boolean,
        gain: Float,
        framesPerBlock: Int,
        ringBlocks: Int,
        prefillBlocks: Int,
        usageMedia: Boolean,
        usageGame: Boolean,
        usageUnknown: Boolean,
        captureOnlyPackage: String,
        mutePhone: Boolean,
    ) = prefs(context).edit()
        .putString("sourceName", sourceName)
        .putString("groups", groups)
        .putBoolean("clockAudio", clockAudio)
        .putFloat("gain", gain)
        .putInt("framesPerBlock", framesPerBlock)
        .putInt("ringBlocks", ringBlocks)
        .putInt("prefillBlocks", prefillBlocks)
        .putBoolean("usageMedia", usageMedia)
        .putBoolean("usageGame", usageGame)
        .putBoolean("usageUnknown", usageUnknown)
        .putString("captureOnlyPackage", captureOnlyPackage)
        .putBoolean("mutePhone", mutePhone)
        .apply()

    /**
     * Writes only the gain and leaves every other configured value as it is.
     */
    fun setGain(context: Context, gain: Float) = prefs(context).edit().putFloat("gain", gain).apply()

    /** Salva i testi da mostrare, ciascuno sotto la chiave `text.<key>`. */
    fun setTexts(context: Context, texts: Map<String, String?>) = prefs(context).edit().apply {
        // A null value makes putString remove the key, so text() then returns "" for it.
        for ((key, value) in texts) putString("text.$key", value)
    }.apply()

    /**
     * A missing key gives "", which is what lets startError fall back to its built-in wording.
     */
    fun text(context: Context, key: String): String = prefs(context).getString("text.$key", "") ?: ""

    /** "Stream start failed: <causa>", o il testo salvato sotto `errorStart`. */
    fun startError(context: Context, e: Throwable): String =
        "${text(context, "errorStart").ifEmpty { "Stream start failed" }}: ${e.message ?: e.javaClass.simpleName}"

    /**
     * Stored as a set, so duplicate hosts collapse and order is lost; statusMap sorts them for
     * stable output.
     */
    fun setAttachedHosts(context: Context, hosts: List<String>) =
        prefs(context).edit().putStringSet("attachedHosts", hosts.toSet()).apply()

    fun attachedHosts(context: Context): List<String> =
        prefs(context).getStringSet("attachedHosts", emptySet())?.toList() ?: emptyList()

    /**
     * Defaults to 1f when no gain was ever saved.
     */
    fun gain(context: Context): Float = prefs(context).getFloat("gain", 1f)
    fun mutePhone(context: Context): Boolean = prefs(context).getBoolean("mutePhone", true)

    /** La configurazione di annuncio salvata. */
    fun senderConfig(context: Context): SenderConfig {
        val p = prefs(context)
        // The non-null assertions hold because getString returns the given non-null default when
        // the key is missing.
        return SenderConfig(
            name = p.getString("sourceName", DEFAULT_SOURCE_NAME)!!,
            groups = p.getString("groups", "")!!,
            clockAudio = p.getBoolean("clockAudio", false),
        )
    }

    /** La configurazione di cattura salvata, con i valori riportati nei limiti ammessi. */
    fun captureConfig(context: Context): CaptureConfig {
        val p = prefs(context)
        // Stored values outside the limits are clamped: ringBlocks is capped at 128, which is also
        // its default, and prefillBlocks is raised to at least 1. The package name, "" when unset,
        // goes to AppSource.uidOf as it is.
        return CaptureConfig(
            framesPerBlock = p.getInt("framesPerBlock", 4096).coerceIn(MIN_FRAMES_PER_BLOCK, MAX_FRAMES_PER_BLOCK),
            ringBlocks = p.getInt("ringBlocks", 128).coerceIn(MIN_RING_BLOCKS, 128),
            prefillBlocks = p.getInt("prefillBlocks", DEFAULT_PREFILL_BLOCKS).coerceIn(1, MAX_PREFILL_BLOCKS),
            usageMedia = p.getBoolean("usageMedia", true),
            usageGame = p.getBoolean("usageGame", true),
            usageUnknown = p.getBoolean("usageUnknown", true),
            captureUid = AppSource.uidOf(context, p.getString("captureOnlyPackage", "")!!),
        )
    }

    fun publish(
        context: Context,
        state: String,
        detail: String = "",
        ndiSourceName: String = "",
        connections: Int = -1,
        sampleRate: Int = 0,
        channels: Int = 0,
    ) {
        // Every call rewrites all six fields, so an omitted argument resets its field, for example
        // connections back to -1. It also stamps the heartbeat.
        prefs(context).edit()
            .putString("state", state)
            .putString("detail", detail)
            .putString("ndiSourceName", ndiSourceName)
            .putInt("connections", connections)
            .putInt("sampleRate", sampleRate)
            .putInt("channels", channels)
            .putLong("heartbeat", System.currentTimeMillis())
            .apply()
    }

    /**
     * Refreshes only the timestamp and leaves the published state untouched.
     */
    fun heartbeat(context: Context) =
        prefs(context).edit().putLong("heartbeat", System.currentTimeMillis()).apply()

    /** Lo stato pubblicato, con l'età dell'ultimo heartbeat. */
    fun statusMap(context: Context): Map<String, Any?> {
        val p = prefs(context)
        val beat = p.getLong("heartbeat", 0)
        // ageMs: a heartbeat of 0 means nothing was ever published and gives Int.MAX_VALUE.
        // Otherwise it is now minus beat, floored at 0; beat 10_000 and now 12_500 give 2_500.
        // gain appears only once the key exists.
        return mapOf(
            "state" to p.getString("state", STOPPED),
            "detail" to p.getString("detail", ""),
            "sourceName" to p.getString("ndiSourceName", ""),
            "connections" to p.getInt("connections", -1),
            "sampleRate" to p.getInt("sampleRate", 0),
            "channels" to p.getInt("channels", 0),
            "attachedHosts" to attachedHosts(context).sorted(),
            "silentMs" to silentMs(),
            "phoneMuted" to PhoneSpeaker.isMuted(context),
            "ageMs" to if (beat == 0L) Int.MAX_VALUE.toLong() else (System.currentTimeMillis() - beat).coerceAtLeast(0),
        ) + if (p.contains("gain")) mapOf("gain" to gain(context)) else emptyMap()
    }

    /** Ricorda il nome NDI che il motore ha dato davvero. */
    fun rememberSourceName(context: Context) {
        // A null or empty answer keeps the previously stored name.
        val name = NdiSender.nativeGetSourceName()
        if (!name.isNullOrEmpty()) prefs(context).edit().putString("ndiSourceName", name).apply()
    }

    fun sourceName(context: Context): String = prefs(context).getString("ndiSourceName", "") ?: ""

    /** L'app scelta; "" = nessuna. */
    fun chosenPackage(context: Context): String = prefs(context).getString("chosenPackage", "") ?: ""

    fun setChosenPackage(context: Context, pkg: String) =
        prefs(context).edit().putString("chosenPackage", pkg).apply()

    /** I confini temporali del consenso. */
    fun setConsentWindow(context: Context, sinceMs: Long, untilMs: Long) {
        // Both bounds are read back by pinChosenApp.
        prefs(context).edit().putLong("consentSinceMs", sinceMs).putLong("consentUntilMs", untilMs).apply()
    }

    /**
     * Salva come scelta l'app indicata da `AppSource.chosenApp` dentro i confini del consenso,
     * se ha un uid valido. Restituisce il suo pacchetto, o "" se non ce n'è una.
     */
    fun pinChosenApp(context: Context): String {
        val p = prefs(context)
        val since = p.getLong("consentSinceMs", 0)
        val until = p.getLong("consentUntilMs", 0)
        // A since of 0 means no window was saved, and since 5_000 with until 4_000 is rejected.
        // Equal bounds pass.
        if (since == 0L || until < since) return ""
        val app = AppSource.chosenApp(context, since, until) ?: return ""
        // A negative uid stops the method before anything is stored.
        if (AppSource.uidOf(context, app.pkg) < 0) return ""
        setChosenPackage(context, app.pkg)
        return app.pkg
    }

    /**
     * Read back by captureConfig as the uid to capture.
     */
    fun setCaptureOnlyPackage(context: Context, pkg: String) =
        prefs(context).edit().putString("captureOnlyPackage", pkg).apply()
}
