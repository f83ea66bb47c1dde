// Stand-in for the Dragon Pie PC service (control 8788, media 8787, UDP discovery 8789),
// written from the app's callers. In-memory state plus a games folder and a media folder.
package stubs.pc

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

private val random = SecureRandom()
private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

/**
 * The PC. [code] is the 6-digit pairing code shown on the PC's screen (null: none shown);
 * [confirm] is the person accepting a connection request. Games are the distinct base names of
 * the files in [games] (a `<name>.png/.jpg` among them is the cover), listed after the built-in
 * calibration game; videos are the video files in [media], a same-named image being the thumbnail.
 */
class PcStandIn(
  val bind: String = "127.0.0.1",
  code: String? = null,
  val games: File? = null,
  val media: File? = null,
  val name: String = "Dragon Pie PC",
  val gameToken: String = hex(16),
  val mediaToken: String = hex(32),
) {
  /** A running game; [headset] is the address the launch came from, [detail] the preview mode. */
  class Session(val id: String, val session: String, val name: String, val headset: String, @Volatile var detail: String)
  private class Game(val id: String, val name: String, val compatibility: String, val cover: File?)
  private class Halt(val status: Int, val reason: String) : Exception(reason)

  @Volatile var code: String? = code
    set(value) { require(value == null || value.matches(Regex("[0-9]{6}"))); field = value }
  /** Runs on its own thread after a 202 launch while /session says "launching"; the game is active once it returns. */
  @Volatile var onLaunch: (Session) -> Unit = {}
  /** Runs on its own thread after the active session ended (closed or exited). */
  @Volatile var onClose: (Session) -> Unit = {}
  /** SteamVR open on the PC: launches answer 409 steamvr_running. */
  @Volatile var steamVr = false
  /** Mbit/s the /speed body is paced at; 0 paces at 1.5 × the target (the app's "Отличная"). */
  @Volatile var speedMbps = 0
  @Volatile var active: Session? = null; private set
  @Volatile var launching = false; private set

  private val lock = Any()
  private val tickets = LinkedHashMap<String, Boolean>()
  private val known = HashSet<String>()
  private var lastExit: Map<String, Any?>? = null
  private var savedMode = "standard"
  private var settings: Map<String, Any?> = mapOf("quality" to "Balanced", "bitrateMbps" to 60, "renderScalePercent" to 100,
    "frameRate" to 72, "codec" to "Auto", "headsetIP" to "")
  private var controllers: Map<String, Any?> = mapOf("version" to 1, "profile" to "Touch", "left" to hand(), "right" to hand())
  private var servers = emptyList<HttpServer>()
  private var sockets = emptyList<DatagramSocket>()
  private var pool: ExecutorService? = null

  init {
    this.code = code
    require(gameToken.matches(Regex("[a-f0-9]{32}")) && mediaToken.matches(Regex("[a-f0-9]{32,128}")))
  }

  /** Game settings as last saved (quality, bitrateMbps, renderScalePercent, frameRate, codec, headsetIP, graphicsPreset). */
  val currentSettings: Map<String, Any?> get() = synchronized(lock) { settings }

  fun start(): PcStandIn {
    val threads = Executors.newCachedThreadPool { Thread(it, "pc stand-in").apply { isDaemon = true } }
    val address = InetAddress.getByName(bind)
    servers = listOf(8788 to controlRoutes, 8787 to mediaRoutes).map { (port, routes) ->
      HttpServer.create(InetSocketAddress(address, port), 64).apply {
        executor = threads
        createContext("/") { x -> exchange(x, routes) }
        start()
      }
    }
    // Broadcasts reach only a wildcard socket; replies leave from the bind address so the app lists it.
    val listen = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(8789)) }
    val reply = DatagramSocket(InetSocketAddress(address, 0))
    sockets = listOf(listen, reply)
    pool = threads
    thread(isDaemon = true, name = "pc discovery") {
      val answer = json(mapOf("app" to "DragonPie", "name" to name, "port" to 8788)).toByteArray()
      val packet = DatagramPacket(ByteArray(256), 256)
      while (!listen.isClosed) runCatching {
        packet.length = 256; listen.receive(packet)
        if (String(packet.data, 0, packet.length) == "DRAGON_PIE_DISCOVER_V1") reply.send(DatagramPacket(answer, answer.size, packet.socketAddress))
      }
    }
    return this
  }

  fun stop() {
    servers.forEach { it.stop(0) }; sockets.forEach { it.close() }; pool?.shutdownNow()
    servers = emptyList(); sockets = emptyList(); pool = null
  }

  /** The person accepts the oldest waiting connection request; false if none waits. */
  fun confirm(): Boolean = synchronized(lock) {
    val ticket = tickets.entries.firstOrNull { !it.value } ?: return false
    ticket.setValue(true); true
  }

  /** The running game quits on the PC with [exitCode]; a non-zero code becomes the library's lastExit. */
  fun exit(exitCode: Int) {
    val ended = synchronized(lock) {
      val s = active ?: return
      active = null; lastExit = if (exitCode != 0) mapOf("id" to s.id, "exitCode" to exitCode) else null; s
    }
    thread(isDaemon = true) { onClose(ended) }
  }

  private val controlRoutes: List<Pair<Regex, (HttpExchange, List<String>) -> Unit>> = listOf(
    route("POST /pair") { x, _ ->
      val given = body(x)["code"] as? String
      if (this.code == null || given != this.code) throw Halt(403, "wrong_code")
      send(x, 200, tokens())
    },
    route("POST /reconnect") { x, _ -> auth(x, gameToken); send(x, 200, mapOf("ok" to true)) },
    route("POST /connect/request") { x, _ ->
      val who = body(x)["name"] as? String ?: "?"
      val ticket = hex(24)
      synchronized(lock) { tickets[ticket] = false }
      println("[pc] $who (${x.remoteAddress.address.hostAddress}) asks to connect: type confirm")
      send(x, 202, mapOf("ticket" to ticket))
    },
    route("GET /connect/status/([^/]+)") { x, p ->
      when (synchronized(lock) { tickets[p[0]] }) {
        null -> throw Halt(404, "unknown_ticket")
        false -> send(x, 202, mapOf("status" to "waiting"))
        true -> send(x, 200, tokens())
      }
    },
    route("GET /settings") { x, _ ->
      auth(x, gameToken)
      send(x, 200, synchronized(lock) { settings }.let { s ->
        if (s["headsetIP"] == "") s + ("headsetIP" to x.remoteAddress.address.hostAddress) else s
      })
    },
    route("PUT /settings") { x, _ ->
      auth(x, gameToken)
      val b = body(x)
      val next = synchronized(lock) { settings }.toMutableMap()
      fun <T> take(key: String, valid: (Any?) -> T?) { if (b.containsKey(key)) next[key] = valid(b[key]) ?: throw Halt(400, "invalid_$key") }
      take("quality") { it.takeIf { it in listOf("Balanced", "Sharp", "Ultra") } }
      take("bitrateMbps") { int(it)?.takeIf { it in 20..200 } }
      take("renderScalePercent") { int(it)?.takeIf { it in listOf(100, 125, 150) } }
      take("frameRate") { int(it)?.takeIf { it in listOf(72, 80, 90, 120) } }
      take("codec") { it.takeIf { it in listOf("Auto", "H264", "HEVC", "AV1_10") } }
      take("headsetIP") { (it as? String)?.takeIf { it.length <= 64 } }
      take("graphicsPreset") { (it as? String)?.takeIf { it.length in 1..64 } }
      synchronized(lock) { settings = next }
      send(x, 200, next)
    },
    route("GET /speed") { x, _ ->
      auth(x, gameToken)
      val target = int(settings["bitrateMbps"]) ?: 60
      val rate = (if (speedMbps > 0) speedMbps.toDouble() else target * 1.5) * 125_000.0
      x.responseHeaders.set("X-Target-Mbps", target.toString())
      x.responseHeaders.set("Content-Type", "application/octet-stream")
      x.sendResponseHeaders(200, 0)
      val chunk = ByteArray(16 * 1024).also(random::nextBytes)
      val start = System.nanoTime(); var sent = 0L
      x.responseBody.use { out ->
        while (System.nanoTime() - start < 3_300_000_000L) {
          out.write(chunk); out.flush(); sent += chunk.size
          val due = start + (sent / rate * 1e9).toLong() - System.nanoTime()
          if (due > 0) Thread.sleep(due / 1_000_000, (due % 1_000_000).toInt())
        }
      }
    },
    route("GET /games") { x, _ ->
      auth(x, gameToken)
      val list = library()
      val exit = synchronized(lock) { known += list.map { it.id }; lastExit }
      send(x, 200, mapOf("games" to list.map { mapOf("id" to it.id, "name" to it.name, "compatibility" to it.compatibility) }) +
        (exit?.let { mapOf("lastExit" to it) } ?: emptyMap()))
    },
    route("GET /games/([^/]+)/cover") { x, p ->
      auth(x, gameToken)
      val file = library().firstOrNull { it.id == p[0] }?.cover ?: throw Halt(404, "no_cover")
      send(x, 200, file.readBytes(), if (file.extension.lowercase() == "png") "image/png" else "image/jpeg")
    },
    route("POST /games/([^/]+)/launch") { x, p ->
      auth(x, gameToken)
      val game = library().firstOrNull { it.id == p[0] }
      val s = synchronized(lock) {
        if (game == null) throw if (p[0] in known) Halt(410, "game_moved") else Halt(404, "unknown_game")
        if (steamVr) throw Halt(409, "steamvr_running")
        if (active != null || launching) throw Halt(409, "already_running")
        launching = true
        Session(game.id, hex(16), game.name, x.remoteAddress.address.hostAddress, savedMode)
      }
      println("[pc] launching ${s.name} for ${s.headset}")
      thread(isDaemon = true, name = "pc launch") {
        runCatching { onLaunch(s) }
        synchronized(lock) { launching = false; active = s }
      }
      send(x, 202, mapOf("id" to s.id, "session" to s.session))
    },
    route("GET /session") { x, _ ->
      auth(x, gameToken)
      val (s, busy) = synchronized(lock) { active to launching }
      send(x, 200, mapOf("active" to s?.let { mapOf("id" to it.id, "session" to it.session, "name" to it.name, "detail" to it.detail) },
        "launching" to busy))
    },
    route("POST /session/([^/]+)/close") { x, p ->
      auth(x, gameToken)
      val s = synchronized(lock) { current(p[0]).also { active = null } }
      thread(isDaemon = true) { onClose(s) }
      send(x, 200, mapOf("closed" to s.session))
    },
    route("POST /session/([^/]+)/(preview|save)/([^/]+)") { x, p ->
      auth(x, gameToken)
      val mode = p[2].takeIf { it == "standard" || it == "center" } ?: throw Halt(400, "unknown_mode")
      synchronized(lock) { current(p[0]).detail = mode; if (p[1] == "save") savedMode = mode }
      send(x, 200, mapOf(p[1] to mode))
    },
    route("GET /controllers") { x, _ -> auth(x, gameToken); send(x, 200, synchronized(lock) { controllers }) },
    route("PUT /controllers") { x, _ ->
      auth(x, gameToken)
      val b = body(x)
      fun side(v: Any?): Map<String, Any?> {
        val m = v as? Map<*, *> ?: throw Halt(400, "invalid_hand")
        val map = (m["map"] as? List<*>)?.map { int(it)?.takeIf { it in -1..5 } }
        if (map == null || map.size != 6 || null in map) throw Halt(400, "invalid_map")
        val zone = int(m["deadzone"])?.takeIf { it in 0..40 } ?: throw Halt(400, "invalid_deadzone")
        val ix = m["invertX"] as? Boolean; val iy = m["invertY"] as? Boolean
        if (ix == null || iy == null) throw Halt(400, "invalid_invert")
        return mapOf("map" to map, "deadzone" to zone, "invertX" to ix, "invertY" to iy)
      }
      val profile = (b["profile"] as? String)?.takeIf { it in listOf("Touch", "Index", "Vive", "WMR", "Pico4", "PicoNeo3") }
        ?: throw Halt(400, "invalid_profile")
      val next = mapOf("version" to 1, "profile" to profile, "left" to side(b["left"]), "right" to side(b["right"]))
      synchronized(lock) { controllers = next }
      send(x, 200, next)
    },
  )

  private val mediaRoutes: List<Pair<Regex, (HttpExchange, List<String>) -> Unit>> = listOf(
    route("GET /api/library") { x, _ ->
      auth(x, mediaToken)
      send(x, 200, mapOf("videos" to videos().map { (id, f) -> mapOf("id" to id, "name" to f.nameWithoutExtension) }))
    },
    route("GET /thumb/([^/]+)") { x, p ->
      auth(x, mediaToken)
      val video = videos()[p[0]] ?: throw Halt(404, "unknown_video")
      val image = images.map { File(video.parentFile, video.nameWithoutExtension + "." + it) }.firstOrNull { it.isFile }
        ?: throw Halt(404, "no_thumbnail")
      send(x, 200, image.readBytes(), if (image.extension == "png") "image/png" else "image/jpeg")
    },
    route("GET /media/([^/]+)") { x, p ->
      auth(x, mediaToken)
      serveFile(x, videos()[p[0]] ?: throw Halt(404, "unknown_video"))
    },
  )

  private fun exchange(x: HttpExchange, routes: List<Pair<Regex, (HttpExchange, List<String>) -> Unit>>) {
    try {
      val request = "${x.requestMethod} ${x.requestURI.path}"
      val (pattern, handler) = routes.firstOrNull { it.first.matches(request) } ?: throw Halt(404, "not_found")
      handler(x, pattern.matchEntire(request)!!.groupValues.drop(1))
    } catch (h: Halt) {
      runCatching { send(x, h.status, mapOf("reason" to h.reason)) }
    } catch (e: Exception) {
      runCatching { send(x, 500, mapOf("reason" to "error")) }
    } finally { x.close() }
  }

  private fun route(pattern: String, handler: (HttpExchange, List<String>) -> Unit) = Regex(pattern) to handler

  private fun current(session: String): Session = active?.takeIf { it.session == session } ?: throw Halt(409, "session_changed")

  private fun tokens() = mapOf("gameToken" to gameToken, "token" to mediaToken)

  /** A missing header is 401, any other value than `Bearer <token>` 403. */
  private fun auth(x: HttpExchange, token: String) {
    val header = x.requestHeaders.getFirst("Authorization") ?: throw Halt(401, "unauthorized")
    if (header != "Bearer $token") throw Halt(403, "forbidden")
  }

  private fun body(x: HttpExchange): Map<*, *> =
    runCatching { Json(x.requestBody.readBytes().decodeToString()).parse() as Map<*, *> }.getOrElse { throw Halt(400, "bad_json") }

  private fun send(x: HttpExchange, status: Int, value: Any?) = send(x, status, json(value).toByteArray(), "application/json")

  private fun send(x: HttpExchange, status: Int, bytes: ByteArray, type: String) {
    x.responseHeaders.set("Content-Type", type)
    x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    x.responseBody.use { it.write(bytes) }
  }

  /** `Range: bytes=a-b`, `a-` or `-n` gives 206 with Content-Range; an unsatisfiable range 416. */
  private fun serveFile(x: HttpExchange, file: File) {
    val length = file.length()
    var first = 0L; var last = length - 1; var status = 200
    x.responseHeaders.set("Accept-Ranges", "bytes")
    x.responseHeaders.set("Content-Type", videoTypes[file.extension.lowercase()] ?: "application/octet-stream")
    Regex("bytes=(\\d*)-(\\d*)").matchEntire(x.requestHeaders.getFirst("Range")?.trim() ?: "")?.destructured?.let { (a, b) ->
      if (a.isEmpty()) first = maxOf(0L, length - (b.toLongOrNull() ?: Long.MAX_VALUE))
      else { first = a.toLongOrNull() ?: Long.MAX_VALUE; b.toLongOrNull()?.let { last = minOf(it, length - 1) } }
      if (first >= length || first > last || a.isEmpty() && b.isEmpty()) {
        x.responseHeaders.set("Content-Range", "bytes */$length"); x.sendResponseHeaders(416, -1); return
      }
      status = 206; x.responseHeaders.set("Content-Range", "bytes $first-$last/$length")
    }
    val count = last - first + 1
    x.sendResponseHeaders(status, if (count > 0) count else -1)
    RandomAccessFile(file, "r").use { input ->
      input.seek(first)
      x.responseBody.use { out ->
        val buffer = ByteArray(64 * 1024); var left = count
        while (left > 0) {
          val read = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
          if (read < 0) break
          out.write(buffer, 0, read); left -= read
        }
      }
    }
  }

  private fun library(): List<Game> {
    val folder = games ?: return emptyList()
    return listOf(Game("d5b31f6a-02fb-4858-901e-8e4bb721bfc3", "Dragon Pie · A/B", "calibration", null)) +
      (folder.listFiles() ?: emptyArray()).filter { it.isFile && !it.isHidden }.groupBy { it.nameWithoutExtension }.toSortedMap()
        .map { (n, files) ->
          Game(UUID.nameUUIDFromBytes(n.toByteArray()).toString(), n, if (n.contains("alyx", true)) "alyx_quest3" else "",
            files.firstOrNull { it.extension.lowercase() in images })
        }
  }

  /** Ids are the ASCII slug of the file name ("My Trip 180.mp4" -> "my-trip-180"), or a hash when empty or taken. */
  private fun videos(): Map<String, File> {
    val found = sortedMapOf<String, File>()
    (media?.listFiles() ?: emptyArray()).filter { it.isFile && it.extension.lowercase() in videoTypes }.sortedBy { it.name }.forEach { f ->
      val slug = f.nameWithoutExtension.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
      found[if (slug.isEmpty() || slug in found) "v%08x".format(f.name.hashCode()) else slug] = f
    }
    return found
  }

  private companion object {
    val images = listOf("png", "jpg", "jpeg")
    val videoTypes = mapOf("mp4" to "video/mp4", "m4v" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm",
      "mov" to "video/quicktime")
    fun hand() = mapOf("map" to (0..5).toList(), "deadzone" to 0, "invertX" to false, "invertY" to false)
    fun int(v: Any?): Int? = (v as? Number)?.takeIf { it.toDouble() == Math.rint(it.toDouble()) }?.toInt()
  }
}

private fun json(v: Any?): String = when (v) {
  null -> "null"
  is String -> buildString {
    append('"')
    v.forEach { c -> when { c == '"' || c == '\\' -> append('\\').append(c); c < ' ' -> append("\\u%04x".format(c.code)); else -> append(c) } }
    append('"')
  }
  is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
  is List<*> -> v.joinToString(",", "[", "]") { json(it) }
  else -> v.toString()
}

/** Minimal JSON reader: objects become maps, arrays lists, numbers Long or Double. */
private class Json(private val s: String) {
  private var i = 0
  fun parse(): Any? = value().also { ws(); require(i == s.length) }
  private fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
  /**
   * Numbers are read as any run of sign, digit, dot and exponent characters, then tried as a Long
   * before a Double, so "+5" and "007" parse as 5 and 7, which the JSON standard does not allow.
   */
  private fun value(): Any? {
    ws()
    return when (s[i]) {
      '{' -> {
        i++; val m = LinkedHashMap<String, Any?>(); ws()
        if (s[i] == '}') { i++; return m }
        while (true) {
          ws(); val key = string(); ws(); require(s[i++] == ':'); m[key] = value(); ws()
          if (s[i++] == '}') return m else require(s[i - 1] == ',')
        }
      }
      '[' -> {
        i++; val l = ArrayList<Any?>(); ws()
        if (s[i] == ']') { i++; return l }
        while (true) { l.add(value()); ws(); if (s[i++] == ']') return l else require(s[i - 1] == ',') }
      }
      '"' -> string()
      't' -> word("true", true)
      'f' -> word("false", false)
      'n' -> word("null", null)
      else -> { val from = i; while (i < s.length && s[i] in "+-.eE0123456789") i++; s.substring(from, i).let { it.toLongOrNull() ?: it.toDouble() } }
    }
  }
  private fun word(w: String, v: Any?): Any? { require(s.startsWith(w, i)); i += w.length; return v }
  /**
   * Any escape other than n, t, r, b, f and u gives the escaped character itself, so "\q" reads as
   * q, and raw control characters inside a string are kept; the JSON standard rejects both and
   * allows only \" \\ \/ besides those escapes.
   */
  private fun string(): String {
    require(s[i++] == '"'); val b = StringBuilder()
    while (true) {
      when (val c = s[i++]) {
        '"' -> return b.toString()
        '\\' -> b.append(when (val e = s[i++]) {
          'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; 'b' -> '\b'; 'f' -> '\u000c'
          'u' -> s.substring(i, i + 4).toInt(16).toChar().also { i += 4 }
          else -> e
        })
        else -> b.append(c)
      }
    }
  }
}

/** `--bind ADDR --code NNNNNN --games DIR --media DIR --name NAME --game-token HEX --media-token HEX`; stdin: confirm, code N, exit N, steamvr on|off, quit. */
fun main(args: Array<String>) {
  val o = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
  val pc = PcStandIn(o["bind"] ?: "127.0.0.1", o["code"], o["games"]?.let(::File), o["media"]?.let(::File), o["name"] ?: "Dragon Pie PC",
    o["game-token"] ?: hex(16), o["media-token"] ?: hex(32)).start().also { it.streamGames() }
  println("[pc] on ${pc.bind}: code ${pc.code ?: "-"}, gameToken ${pc.gameToken}, token ${pc.mediaToken}")
  while (true) {
    val line = readLine()?.trim()?.split(Regex("\\s+")) ?: break
    runCatching {
      when (line[0]) {
        "confirm" -> println(if (pc.confirm()) "[pc] confirmed" else "[pc] no request waiting")
        "code" -> pc.code = line.getOrNull(1)
        "exit" -> pc.exit(line.getOrNull(1)?.toInt() ?: 0)
        "steamvr" -> pc.steamVr = line.getOrNull(1) == "on"
        "quit" -> { pc.stop(); return }
        else -> println("[pc] commands: confirm, code NNNNNN, exit N, steamvr on|off, quit")
      }
    }.onFailure { println("[pc] ${it.message}") }
  }
  // stdin closed (e.g. started in the background): keep serving
  Thread.currentThread().join()
}
