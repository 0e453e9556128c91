package com.galririx.ndiaudio

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Re-applies the channel routes of an NDI source through the device's HTTP API.
 */
object KarrayReattach {

    private const val TAG = "KarrayReattach"

    private const val CONNECT_TIMEOUT_MS = 3_000
    private const val READ_TIMEOUT_MS = 5_000

    /** Set the routes again for a source: if the device lists it among its mappings,
     *  deletes the current routes and maps channels 0 and 1 to it. */
    fun connect(host: String, source: String): Boolean {
        // Routes are touched only when the device already lists the source.
        if (!plays(host, source)) return false
        // Current routes are deleted before the new ones are added. If a later PUT fails, the
        // method returns false and the device keeps only the routes set so far.
        if (request(host, "/ndi/connect", "DELETE") == null) return false
        // Channel ch of the stream goes to output channel ch, for channels 0 and 1.
        repeat(2) { ch ->
            val body = JSONObject()
                .put("alsaChannel", ch)
                .put("ndiChannel", ch)
                .put("name", source)
                .toString()
            if (request(host, "/ndi/connect", "PUT", body) == null) return false
        }
        return true
    }

    /** Does the device report that source among its mappings? */
    private fun plays(host: String, source: String): Boolean {
        val body = request(host, "/ndi", "GET") ?: return false
        // Malformed JSON or a missing "mappings" array counts as the source not being listed.
        val mappings = runCatching { JSONObject(body).optJSONArray("mappings") }
            .getOrNull() ?: return false
        for (i in 0 until mappings.length()) {
            if (mappings.optJSONObject(i)?.optString("name") == source) return true
        }
        return false
    }

    /**
     * Returns the response body on a 2xx status, otherwise null, including on any exception. The
     * connection is always disconnected.
     */
    private fun request(host: String, path: String, method: String, body: String? = null): String? {
        var http: HttpURLConnection? = null
        return try {
            val connection = URL("http://$host$path").openConnection() as HttpURLConnection
            http = connection
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode sends the request. A non-2xx body is not read.
            if (connection.responseCode !in 200..299) null
            else connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "$method http://$host$path fallita: ${e.message}")
            null
        } finally {
            http?.disconnect()
        }
    }
}
