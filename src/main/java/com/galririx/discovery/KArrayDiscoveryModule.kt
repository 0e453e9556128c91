/*
 * Discovers network services on the local network and hands each device to JavaScript, either as
 * "onKArrayDevice" events (start) or as one array resolved after a timeout (scan). Each request
 * replaces the single Session, which runs two paths at once: NsdManager discovery with
 * one-at-a-time resolution, and a raw multicast socket on a background thread that repeatedly
 * sends PTR queries and parses the replies itself. Both paths build the same map shape and share
 * one ip:port set, so a device seen by both is delivered once per session. Parsing, deduplication
 * and the resolve queue run on the main looper; the socket thread only copies bytes and posts them
 * there.
 */
package com.galririx.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.ArrayDeque

/** Хранение состояния обнаружения: сессия + NSD/мультикаст socket + дедупликация. */
class KArrayDiscoveryModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val appContext: Context = reactContext.applicationContext
  private val nsd = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
  private val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
  /**
   * Every JS entry point posts its work here, so replacing the session and touching Session
   * collections happen on one thread without locks.
   */
  private val main = Handler(Looper.getMainLooper())

  /** Одна активная сессия обнаружения (start() или scan()). Все мутации — на главном потоке. */
  private var session: Session? = null

  override fun getName(): String = NAME

  // ── API для JS ────────────────────────────────────────────────────────────────

  @ReactMethod
  fun start(serviceTypes: ReadableArray) {
    // Converted on the calling bridge thread before posting; entries that toStringList cannot read
    // as strings are dropped.
    val types = serviceTypes.toStringList()
    main.post {
      // Stopping the previous session first keeps one discovery running; a second start restarts
      // with the new type list, and a scan in progress loses its session, though its delayed
      // resolve still fires with what it has collected.
      session?.stop()
      session = Session(types).also { it.start() }
    }
  }

  @ReactMethod
  fun stop() {
    main.post {
      session?.stop()
      session = null
    }
  }

  /** When JS reloads or the bridge is torn down, the running session releases its lock, listeners and socket. */
  override fun invalidate() {
    super.invalidate()
    // stop() only posts the cleanup, so it runs on the main looper after invalidate returns.
    stop()
  }

  /** Разовое сканирование: возвращает массив найденных устройств через timeoutMs мс. */
  @ReactMethod
  fun scan(serviceTypes: ReadableArray, timeoutMs: Double, promise: Promise) {
    val types = serviceTypes.toStringList()
    main.post {
      session?.stop()
      val s = Session(types)
      session = s
      // Set before start() so that deliver pushes into this array instead of emitting events.
      s.collectInto = Arguments.createArray()
      s.start()
      // По истечении окна — остановить сессию и резолвнуть массив.
      main.postDelayed({
        val array = s.collectInto ?: Arguments.createArray()
        s.stop()
        // Identity check: if a later start or scan replaced the session during the window, that
        // newer session keeps running.
        if (session === s) session = null
        // The window is timeoutMs truncated to whole milliseconds, e.g. 2500.9 gives 2500 ms.
        promise.resolve(array)
      }, timeoutMs.toLong())
    }
  }

  private fun emit(device: WritableMap) {
    try {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("onKArrayDevice", device)
    } catch (_: Exception) {
      // нет активного JS-контекста — тихо пропустить
    }
  }

  /**
   * Состояние одного обнаружения: очередь NSD-резолва + сырой mDNS-сокет + множество
   * уже выданных ключей (ip:port), плюс буфер сканирования.
   */
  inner class Session(private val types: List<String>) {
    /**
     * Volatile because the socket thread reads it in its loop; false ends that loop and turns
     * callbacks already posted into no-ops.
     */
    @Volatile var running = false
    private var multicastLock: WifiManager.MulticastLock? = null
    private val discoveryListeners = mutableListOf<NsdManager.DiscoveryListener>()
    /**
     * FIFO of found but unresolved services; together with resolving it keeps one resolveService
     * call in flight.
     */
    private val pending = ArrayDeque<NsdServiceInfo>()
    private var resolving = false
    private var socket: MulticastSocket? = null
    private var netThread: Thread? = null

    /** Дедупликация: `ip:port`. */
    private val emittedKeys = HashSet<String>()

    /** На время scan() — накапливаем массив для резолва; на время start() — null (эмит событиями). */
    var collectInto: WritableArray? = null

    fun start() {
      // With no types nothing starts and running stays false, so a later stop() has nothing to
      // release.
      if (types.isEmpty()) return
      running = true
      // The lock is taken before both paths start, so Wi-Fi keeps delivering multicast packets
      // while discovery runs.
      acquireLock()
      // NsdManager
      for (t in types) startNsd(t + ".local.")
      // raw mDNS
      startRaw()
    }

    fun stop() {
      // Clearing running first makes the raw loop exit within one 400 ms receive timeout and makes
      // late posted callbacks drop their data.
      running = false
      for (l in discoveryListeners) {
        try { nsd.stopServiceDiscovery(l) } catch (_: Exception) {}
      }
      discoveryListeners.clear()
      // Closing the socket makes a blocked receive throw; the loop then sees running is false and
      // breaks.
      try { socket?.close() } catch (_: Exception) {}
      try { multicastLock?.release() } catch (_: Exception) {}
      multicastLock = null
    }

    private fun acquireLock() {
      try {
        val lock = wifi.createMulticastLock("karray-discovery")
        // With reference counting, each acquire needs one release, which stop() performs once and
        // then clears the field.
        lock.setReferenceCounted(true)
        lock.acquire()
        multicastLock = lock
      } catch (_: Exception) {}
    }

    // ── NsdManager ──────────────────────────────────────────────────────────────

    private fun startNsd(serviceType: String) {
      val listener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(t: String) {}
        override fun onServiceFound(info: NsdServiceInfo) {
          // NSD callbacks arrive off the main thread; posting keeps pending single-threaded.
          main.post { if (running) { pending.add(info); resolveNext() } }
        }
        override fun onServiceLost(info: NsdServiceInfo) {}
        override fun onDiscoveryStopped(t: String) {}
        override fun onStartDiscoveryFailed(t: String, code: Int) {}
        override fun onStopDiscoveryFailed(t: String, code: Int) {}
      }
      try {
        nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
        discoveryListeners.add(listener)
      } catch (e: Exception) {
        android.util.Log.w("KArrayDiscovery", "discoverServices failed: $e")
      }
    }

    /** Резолвинг последовательно, по одному запросу за раз. */
    fun resolveNext() {
      // Each resolve callback clears resolving and calls back here, so the queue drains one
      // service at a time in the order found.
      if (resolving || pending.isEmpty() || !running) return
      resolving = true
      val si = pending.poll()
      val listener = object : NsdManager.ResolveListener {
        override fun onResolveFailed(info: NsdServiceInfo, code: Int) {
          main.post {
            resolving = false
            // Повторить позже (FAILURE_ALREADY_ACTIVE=3). Другие ошибки — выбросить.
            if (code == NsdManager.FAILURE_ALREADY_ACTIVE) pending.add(info)
            resolveNext()
          }
        }
        override fun onServiceResolved(resolved: NsdServiceInfo) {
          main.post {
            resolving = false
            emitFromNsd(resolved)
            resolveNext()
          }
        }
      }
      try {
        nsd.resolveService(si, listener)
      } catch (e: Exception) {
        // A synchronous failure drops this service; the next one is tried on a later main-loop
        // turn.
        resolving = false
        main.post { resolveNext() }
      }
    }

    private fun emitFromNsd(si: NsdServiceInfo) {
      @Suppress("DEPRECATION")
      val host = si.host
      // Services with no host are skipped, as are addresses IPV4 does not match.
      val ip = host?.hostAddress ?: return
      if (!IPV4.matches(ip)) return
      val key = "$ip:${si.port}"
      // HashSet.add returns false for a key already present, e.g. when the raw path already
      // delivered the same ip:port.
      if (!emittedKeys.add(key)) return

      val map = Arguments.createMap()
      map.putString("name", si.serviceName)
      map.putString("fullName", si.serviceName)
      map.putString("host", host.hostName ?: ip)
      map.putInt("port", si.port)
      val addrs = Arguments.createArray()
      addrs.pushString(ip)
      map.putArray("addresses", addrs)
      val txt = Arguments.createMap()
      try {
        @Suppress("DEPRECATION")
        val attrs = si.attributes
        if (attrs != null) {
          for ((k, v) in attrs) {
            // TXT values are decoded as UTF-8; a null value becomes an empty string.
            txt.putString(k, if (v != null) String(v, Charsets.UTF_8) else "")
          }
        }
      } catch (_: Exception) {}
      map.putMap("txt", txt)
      deliver(map)
    }

    // ── сырой mDNS (UDP 5353) ───────────────────────────────────────────────────

    private fun startRaw() {
      val t = Thread { try { rawLoop() } catch (e: Exception) {
        android.util.Log.w("KArrayDiscovery", "raw loop: $e") } }
      // A daemon thread does not keep the process alive.
      t.isDaemon = true
      netThread = t
      t.start()
    }

    private fun rawLoop() {
      val iface = wifiMulticastInterface()
      val group = InetAddress.getByName(MDNS_ADDR)
      val sock: MulticastSocket
      try {
        // Created unbound so reuseAddress can be set before binding; port 0 gives an ephemeral
        // port, and no group is joined, so the socket receives only packets sent to that port.
        sock = MulticastSocket(null)
        sock.reuseAddress = true
        sock.bind(InetSocketAddress(0))
        sock.timeToLive = 255
        if (iface != null) try { sock.setNetworkInterface(iface) } catch (_: Exception) {}
        // Each 400 ms timeout counts as one tick; with QUERY_EVERY_TICKS at 4, queries are resent
        // about every 1.6 s when idle, and sooner when packets arrive, since each received packet
        // also counts a tick.
        sock.soTimeout = 400
      } catch (e: Exception) {
        android.util.Log.w("KArrayDiscovery", "raw socket: $e")
        return
      }
      socket = sock

      // Types whose query fails to build are left out instead of stopping the loop.
      val queries = types.mapNotNull { runCatching { buildPtrQuery(it) }.getOrNull() }
      // One buffer is reused for every receive, which is why each packet is copied before posting.
      val buf = ByteArray(9000)
      var ticks = 0
      while (running) {
        if (ticks % QUERY_EVERY_TICKS == 0) {
          for (q in queries) {
            try { sock.send(DatagramPacket(q, q.size, group, MDNS_PORT)) } catch (_: Exception) {}
          }
        }
        ticks++
        val packet = DatagramPacket(buf, buf.size)
        try {
          sock.receive(packet)
          // Быстрый снимок буфера и разбор на главном потоке (буфер переиспользуется).
          val data = buf.copyOf(packet.length)
          main.post { if (running) parseMessage(data, data.size) }
        } catch (_: SocketTimeoutException) {
          // нет данных в течение таймаута — продолжить цикл
        } catch (_: Exception) {
          // Other errors end the loop only after stop(); while running, the loop keeps going.
          if (!running) break
        }
      }
      try { sock.close() } catch (_: Exception) {}
    }

    /** Парсер DNS-сообщения: PTR/SRV/TXT/A, вывод сервисов по завершении. */
    private fun parseMessage(data: ByteArray, len: Int) {
      // A DNS header is 12 bytes, with question, answer, authority and additional counts at
      // offsets 4, 6, 8 and 10.
      if (len < 12) return
      try {
        val qd = u16(data, 4); val an = u16(data, 6)
        val ns = u16(data, 8); val ar = u16(data, 10)
        var pos = 12
        // пропустить вопросы
        for (i in 0 until qd) {
          val (_, np) = readName(data, pos, len)
          // Each question is its name followed by 4 bytes of type and class.
          pos = np + 4
        }
        // All three record sections are handled alike; bounds checks return early, and any
        // exception drops the rest of the message while records already handled stay stored.
        for (i in 0 until an + ns + ar) {
          if (pos >= len) return
          val (nameRaw, np) = readName(data, pos, len)
          pos = np
          if (pos + 10 > len) return
          val type = u16(data, pos).toInt()
          // After the name come type (2), class (2), TTL (4) and rdlength (2), 10 bytes in total,
          // so rdlength sits at pos + 8.
          val rdlen = u16(data, pos + 8)
          val rdpos = pos + 10
          if (rdpos + rdlen > len) return
          handleRecord(type, nameRaw, data, rdpos, rdlen, len)
          pos = rdpos + rdlen
        }
        // Runs after every message, because instances and addrByHost persist and a service can be
        // completed by records from several packets.
        flushComplete()
      } catch (_: Exception) {}
    }

    private fun handleRecord(type: Int, name: String, data: ByteArray, rdpos: Int, rdlen: Int, len: Int) {
      val lname = name.lowercase()
      when (type) {
        12 -> { // PTR
          if (!matchesType(lname)) return
          val (target, _) = readName(data, rdpos, len)
          ensureInstance(target)
        }
        33 -> { // SRV
          if (!matchesType(lname)) return
          // SRV data is priority, weight, port, target, so the port is at +4 and the target name
          // starts at +6.
          val port = u16(data, rdpos + 4)
          val (target, _) = readName(data, rdpos + 6, len)
          val inst = ensureInstance(name)
          // Lowercased so that it matches the lowercased owner names used as addrByHost keys.
          inst.target = target.lowercase()
          inst.port = port
        }
        16 -> { // TXT
          if (!matchesType(lname)) return
          val inst = ensureInstance(name)
          var p = rdpos
          val end = rdpos + rdlen
          while (p < end) {
            // TXT data is a run of length-prefixed strings: "a=1" stores a → 1, "flag" stores flag
            // → "", and a length past the record end stops parsing.
            val l = data[p].toInt() and 0xFF; p++
            if (p + l > end) break
            val s = String(data, p, l, Charsets.UTF_8)
            if (s.isNotEmpty()) {
              val eq = s.indexOf('=')
              if (eq == -1) inst.txt[s] = ""
              else inst.txt[s.substring(0, eq)] = s.substring(eq + 1)
            }
            p += l
          }
        }
        1 -> { // A
          if (rdlen < 4) return
          val ip = "${data[rdpos].toInt() and 0xFF}.${data[rdpos + 1].toInt() and 0xFF}." +
              "${data[rdpos + 2].toInt() and 0xFF}.${data[rdpos + 3].toInt() and 0xFF}"
          addrByHost.getOrPut(lname) { mutableSetOf() }.add(ip)
        }
      }
    }

    /**
     * Insertion-ordered, so flushComplete delivers instances in the order first seen; keys are
     * names as they appear in records.
     */
    private val instances = LinkedHashMap<String, Instance>()
    private val addrByHost = HashMap<String, MutableSet<String>>() // host.local → [ip]

    private fun ensureInstance(fqdn: String): Instance {
      return instances.getOrPut(fqdn) { Instance(instanceLabel(fqdn)) }
    }

    /**
     * With types ["_http._tcp"] and "Speaker A._http._tcp.local", the match is at index 9, which
     * gives "Speaker A"; otherwise the first label is used.
     */
    private fun instanceLabel(fqdn: String): String {
      val lfqdn = fqdn.lowercase()
      for (t in types) {
        val lt = t.lowercase()
        val i = lfqdn.indexOf(".$lt.local")
        if (i > 0) return fqdn.substring(0, i)
      }
      val i = fqdn.indexOf('.')
      return if (i > 0) fqdn.substring(0, i) else fqdn
    }

    private fun flushComplete() {
      for ((_, inst) in instances) {
        if (inst.emitted) continue
        // An instance waits until an SRV record and an A record for its target have both been
        // seen.
        if (inst.target.isEmpty() || inst.port == 0) continue
        val ips = addrByHost[inst.target]?.toList()?.filter { IPV4.matches(it) } ?: emptyList()
        if (ips.isEmpty()) continue
        // Marked before the dedup check, so an instance whose ip:port was already delivered is not
        // retried.
        inst.emitted = true
        // The key uses only the first address, as the NSD path does.
        val key = "${ips[0]}:${inst.port}"
        if (!emittedKeys.add(key)) continue

        val map = Arguments.createMap()
        map.putString("name", inst.label)
        map.putString("fullName", inst.label)
        map.putString("host", inst.target)
        map.putInt("port", inst.port)
        val addrs = Arguments.createArray()
        for (ip in ips) addrs.pushString(ip)
        map.putArray("addresses", addrs)
        val txt = Arguments.createMap()
        for ((k, v) in inst.txt) txt.putString(k, v)
        map.putMap("txt", txt)
        deliver(map)
      }
    }

    private fun deliver(map: WritableMap) {
      android.util.Log.d(
        "KArrayDiscovery",
        "device: ${map.getString("name")} @ ${map.getArray("addresses")?.getString(0)}",
      )
      val buf = collectInto
      if (buf != null) buf.pushMap(map) else emit(map)
    }

    private fun matchesType(lname: String): Boolean {
      if (types.isEmpty()) return false
      // Case-insensitive substring match of each type against the record name.
      for (t in types) if (lname.contains(t.lowercase())) return true
      return false
    }
  }

  /**
   * Per-instance state built up across packets by handleRecord and read by flushComplete.
   */
  private class Instance(val label: String) {
    var target: String = ""
    var port: Int = 0
    var emitted: Boolean = false
    val txt = LinkedHashMap<String, String>()
  }

  // ── helpers ────────────────────────────────────────────────────────────────────

  companion object {
    const val NAME = "KArrayDiscovery"
    private const val QUERY_EVERY_TICKS = 4
    private const val MDNS_ADDR = ""
    private const val MDNS_PORT = 5353

    private val IPV4 = Regex("")

    private fun ReadableArray.toStringList(): List<String> {
      val out = ArrayList<String>()
      // Null entries are skipped, so the list can be shorter than the array.
      for (i in 0 until size()) getString(i)?.let { out.add(it) }
      return out
    }
  }

  /** Wi-Fi IPv4 multicast интерфейс (для маршрутизации mDNS). */
  private fun wifiMulticastInterface(): NetworkInterface? {
    return try {
      // Picks the first interface that is up, not loopback, supports multicast and has a
      // site-local IPv4 address; null leaves the socket on its default interface.
      NetworkInterface.getNetworkInterfaces().toList()
        .firstOrNull {
          it.isUp && !it.isLoopback && it.supportsMulticast() &&
            it.inetAddresses.toList().any { a -> a is Inet4Address && a.isSiteLocalAddress }
        }
    } catch (_: Exception) { null }
  }

  /** Мини-парсер DNS name в DNS-кодировке. Возвращает (имя, позиция после). */
  private fun readName(data: ByteArray, start: Int, len: Int): Pair<String, Int> {
    // Follows compression pointers but reports the position after the name in the original stream,
    // after the zero byte or after the first pointer's two bytes; hops caps the loop at 128 steps
    // so pointer cycles end.
    val sb = StringBuilder()
    var pos = start
    var nextAfterPtr: Int = start
    var hops = 0
    var jumped = false
    while (pos < len && hops++ < 128) {
      val c = data[pos].toInt() and 0xFF
      if (c == 0) {
        if (!jumped) nextAfterPtr = pos + 1
        break
      } else if ((c and 0xC0) == 0xC0) {
        if (pos + 1 >= len) break
        // 14-bit offset: bytes 0xC0 0x0C point to offset 12.
        val off = ((c and 0x3F) shl 8) or (data[pos + 1].toInt() and 0xFF)
        if (!jumped) nextAfterPtr = pos + 2
        jumped = true
        pos = off
      } else {
        pos++
        if (pos + c > len) break
        if (sb.isNotEmpty()) sb.append('.')
        sb.append(String(data, pos, c, Charsets.UTF_8))
        pos += c
      }
    }
    // If the loop stopped on a bounds check without jumping, this still advances one byte past
    // pos.
    val after = if (jumped) nextAfterPtr else pos + 1
    return sb.toString() to after
  }

  /**
   * Big-endian: bytes 0x01 0x02 give 258.
   */
  private fun u16(d: ByteArray, i: Int): Int =
    ((d[i].toInt() and 0xFF) shl 8) or (d[i + 1].toInt() and 0xFF)

  /** Построить DNS query пакет c PTR `<service>.local`. */
  private fun buildPtrQuery(serviceType: String): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf())
    // "_http._tcp" becomes "_http._tcp.local"; a name already ending in ".local" is kept as is.
    val name = if (serviceType.endsWith(".local")) serviceType else "$serviceType.local"
    val labels = name.split(*charArrayOf()).filter { it.isNotEmpty() }
    for (lab in labels) {
      val b = lab.toByteArray()
      // Each label is written as one length byte followed by its bytes; the zero byte below ends
      // the name.
      out.write(b.size and 0xFF)
      out.write(b)
    }
    out.write(0)
    out.write(byteArrayOf())
    return out.toByteArray()
  }

  /**
   * These exist so the JS event emitter can call them; event delivery does not depend on them.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Double) {}
}
