package com.galririx.ndiaudio

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log

/** Bonjour browsing that resolves found services one at a time. */
class NsdBrowse(
    private val nsd: NsdManager,
    private val onFound: (type: String, entry: String) -> Unit,
) {
    /**
     * All state below is read and written only in main-thread posts, so it needs no locking.
     */
    private val main = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<NsdManager.DiscoveryListener>()
    private val pending = ArrayDeque<Job>()
    private val known = HashSet<String>()
    private var running = false
    private var resolving = false
    /**
     * Each start and stop bumps this, and callbacks carrying an older value are dropped.
     */
    private var generation = 0

    /**
     * A tab joins type and name, so the same name under two types gives two keys.
     */
    private fun key(type: String, name: String) = "$type\t$name"

    /** Start and stop run on the main thread. */
    fun start(types: List<String>) {
        main.post {
            if (!running) {
                running = true
                generation++
                resolving = false
                for (type in types) {
                    startType(type)
                }
            }
        }
    }

    fun stop() {
        main.post {
            if (!running) return@post
            running = false
            generation++
            listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
            listeners.clear()
            pending.clear()
            known.clear()
            resolving = false
        }
    }

    private fun startType(type: String) {
        val gen = generation
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                main.post {
                    if (gen != generation) return@post
                    // A service reported again while still known is not queued a second time.
                    if (known.add(key(type, info.serviceName))) {
                        pending.addLast(Job(type, info))
                        pump()
                    }
                }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                main.post {
                    if (gen != generation) return@post
                    val key = key(type, info.serviceName)
                    // Dropping the key also makes an in-flight resolve of this service discard its
                    // result.
                    known.remove(key)
                    // A station that left before its turn has no place in the queue.
                    pending.removeAll { it.type == type && it.info.serviceName == info.serviceName }
                }
            }
            // Only logged; the other types keep browsing.
            override fun onStartDiscoveryFailed(serviceType: String, code: Int) {
                Log.w(TAG, "browse $serviceType non avviato, codice $code")
            }
            override fun onStopDiscoveryFailed(serviceType: String, code: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
        }
        // discoverServices() may throw; a rejected type is logged and skipped.
        runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onSuccess { listeners += listener }
            .onFailure { Log.w(TAG, "browse $type rifiutato: $it") }
    }

    /** Resolves the next queued service unless one is already being resolved. */
    private fun pump() {
        // Only one resolve is in flight at a time; the rest wait in pending.
        if (!running || resolving) return
        val job = pending.removeFirstOrNull() ?: return
        resolve(job)
    }

    private fun resolve(job: Job) {
        val gen = generation
        val key = key(job.type, job.info.serviceName)
        resolving = true
        // Counted before the request, so a thrown request still uses up an attempt.
        job.attempts++
        val listener = object : NsdManager.ResolveListener {
            override fun onServiceResolved(resolved: NsdServiceInfo) {
                main.post {
                    if (gen != generation) return@post
                    // A resolve without a host address is logged, not reported.
                    val host = resolved.host?.hostAddress
                    if (host == null) {
                        Log.w(TAG, "${resolved.serviceName} risolto senza indirizzo")
                    } else if (key in known) {
                        // A station may have been lost while it was being resolved: add it
                        // only if onServiceLost() did not run in the meantime.
                        onFound(job.type, "${resolved.serviceName}\t$host:${resolved.port}")
                    }
                    // Cleared on every outcome so the queue keeps moving.
                    resolving = false
                    pump()
                }
            }
            override fun onResolveFailed(info: NsdServiceInfo, code: Int) {
                main.post {
                    if (gen != generation) return@post
                    // Retry a still known service until it runs out of attempts.
                    if (job.attempts < MAX_RESOLVE_ATTEMPTS && key in known) {
                        // The retry goes to the back, so other waiting services are resolved
                        // first.
                        pending.addLast(job)
                        // The next resolve waits for the retry delay.
                        main.postDelayed({
                            if (gen != generation) return@postDelayed
                            // resolving stays true until the delay ends, which blocks pump in
                            // between.
                            resolving = false
                            pump()
                        }, RETRY_DELAY_MS)
                        return@post
                    }
                    Log.w(TAG, "${info.serviceName} non risolto dopo ${job.attempts} tentativi, ultimo codice $code")
                    resolving = false
                    pump()
                }
            }
        }
        try {
            nsd.resolveService(job.info, listener)
        } catch (e: RuntimeException) {
            // A rejected request counts as a failed attempt.
            Log.w(TAG, "resolve ${job.info.serviceName} rifiutato", e)
            // Code 0 marks a request that threw; the retry path runs as for any failure.
            listener.onResolveFailed(job.info, 0)
        }
    }

    /**
     * attempts lives on the job, so it survives requeueing.
     */
    private class Job(val type: String, val info: NsdServiceInfo) {
        var attempts = 0
    }

    companion object {
        private const val TAG = "NdiDiscovery"
        /**
         * Five attempts mean at most four 300 ms waits, at least 1.2 s before giving up.
         */
        private const val MAX_RESOLVE_ATTEMPTS = 5
        private const val RETRY_DELAY_MS = 300L
    }
}
