// Stand-in for the PC's streaming side of a launched game: after the game token it sends QXV4 video frames to the
// headset's 8792 and PCM audio to its 8793, and reads the headset's 440-byte tracking packets on 8791.
package stubs.pc

import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.sin

/**
 * Streams [codec] (1 H.264, 2 HEVC, 3 AV1) at [edge]×2 by [edge] and [rate] fps to [headset]; each channel reconnects
 * every 200 ms until [close], as a PC waits for the headset. The units stand in for coded video: parameter sets
 * (SPS/PPS, VPS/SPS/PPS or a sequence header) once a second, then a slice carrying the frame number.
 */
class Stream(val headset: String, private val key: String, val codec: Int = 1, val edge: Int = 1024, val rate: Int = 72) {
  @Volatile private var closed = false
  private val sockets = ConcurrentHashMap.newKeySet<Socket>()
  /** The newest tracking payload (the headset's 400-byte input packet). */
  @Volatile var tracking: ByteArray? = null
  /** The headset acknowledged the audio header: it plays. */
  @Volatile var audioPlaying = false

  fun start() = apply {
    listOf(8792 to ::video, 8793 to ::audio, 8791 to ::track).forEach { (port, run) ->
      thread(isDaemon = true, name = "pc stream $port") {
        while (!closed) {
          runCatching {
            Socket().use { s ->
              sockets += s
              if (closed) return@use
              s.connect(InetSocketAddress(headset, port), 1000); s.tcpNoDelay = true
              s.getOutputStream().write(key.toByteArray())
              run(s)
            }
          }
          sockets.removeIf { it.isClosed }
          if (!closed) Thread.sleep(200)
        }
      }
    }
  }

  fun close() { closed = true; sockets.forEach { runCatching { it.close() } } }

  private fun video(s: Socket) {
    val out = s.getOutputStream()
    var id = 0L
    while (!closed) {
      val unit = unit(++id)
      val frame = ByteBuffer.allocate(128 + unit.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("QXV4".toByteArray()).putInt(unit.size).putLong(id).putLong(System.nanoTime())
      // Per eye: position, rotation (x, y, z, w), field of view (left, right, up, down).
      repeat(2) { floatArrayOf(0f, 1.6f, 0f, 0f, 0f, 0f, 1f, -0.8f, 0.8f, 0.8f, -0.8f).forEach(frame::putFloat) }
      out.write(frame.putInt(edge * 2).putInt(edge).putInt(rate).putInt(codec).put(unit).array())
      Thread.sleep(1000L / rate)
    }
  }

  private fun unit(id: Long): ByteArray {
    fun nal(vararg b: Int) = byteArrayOf(0, 0, 0, 1) + b.map { it.toByte() }
    val key = id % rate == 1L
    val data = id.toString().toByteArray()
    return when (codec) {
      2 -> (if (key) nal(0x40, 1, 0x0c) + nal(0x42, 1, 1) + nal(0x44, 1, 0xc1) else byteArrayOf()) + nal(if (key) 0x26 else 2, 1) + data
      3 -> (if (key) byteArrayOf(0x0a, 3, 0, 0, 0x40) else byteArrayOf()) + byteArrayOf(0x32, data.size.toByte()) + data
      else -> (if (key) nal(0x67, 0x42, 0xc0, 0x28) + nal(0x68, 0xce, 0x3c, 0x80) else byteArrayOf()) + nal(if (key) 0x65 else 0x41, 0x88) + data
    }
  }

  private fun audio(s: Socket) {
    // Magic "QXA1", 48 kHz, 2 channels, 2 bytes a sample; the headset answers 1 once it plays.
    s.getOutputStream().write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(0x31415851).putInt(48_000).putInt(2).putInt(2).array())
    if (s.getInputStream().read() != 1) return
    audioPlaying = true
    var t = 0
    while (!closed) {
      // 10 ms packets: frame count, then stereo PCM16 of a quiet 440 Hz tone.
      val pcm = ByteBuffer.allocate(4 + 1920).order(ByteOrder.LITTLE_ENDIAN).putInt(480)
      repeat(480) { val v = (sin(t++ * 0.0576) * 3000).toInt().toShort(); pcm.putShort(v).putShort(v) }
      s.getOutputStream().write(pcm.array())
      Thread.sleep(10)
    }
  }

  private fun track(s: Socket) {
    val input = DataInputStream(s.getInputStream())
    while (!closed) {
      // Magic "QXR7", sequence number, the key, the payload.
      val packet = ByteArray(440).also(input::readFully)
      if (String(packet, 0, 4) != "QXR7" || String(packet, 8, 32) != key) throw IOException("tracking packet")
      tracking = packet.copyOfRange(40, 440)
    }
  }
}

/**
 * The codec query on the headset's 8791: [query] 33 asks for HEVC, 35 for AV1 at [edge]×2 by [edge] and [rate].
 * Returns the headset's 1 or 0, or -1 when it refused (closed without an answer) or was not reachable within [wait] ms.
 */
fun decodes(headset: String, key: String, query: Int, edge: Int, rate: Int, wait: Long = 0): Int {
  val end = System.currentTimeMillis() + wait
  while (true) try {
    Socket().use { s ->
      s.connect(InetSocketAddress(headset, 8791), 1000); s.soTimeout = 3000
      s.getOutputStream().write(byteArrayOf(query.toByte()) + key.toByteArray() +
        ByteBuffer.allocate(4).putShort(edge.toShort()).putShort(rate.toShort()).array())
      return s.getInputStream().read()
    }
  } catch (e: IOException) {
    if (System.currentTimeMillis() >= end) return -1
    Thread.sleep(200)
  }
}

/**
 * Plugs streaming into the PC's launch hook: a launched game streams to the headset it was launched from, sized by
 * the saved quality (Balanced 1024, Sharp 1536, Ultra 2048 per eye) and frame rate, in HEVC or AV1 only when the
 * saved codec asks for it and the headset answers 1 (else H.264), until its session ends. Returns the streams by session.
 */
fun PcStandIn.streamGames(): Map<String, Stream> = ConcurrentHashMap<String, Stream>().also { streams ->
  onLaunch = { s ->
    val settings = currentSettings
    val edge = mapOf("Sharp" to 1536, "Ultra" to 2048)[settings["quality"]] ?: 1024
    val rate = (settings["frameRate"] as? Number)?.toInt() ?: 72
    val codec = mapOf("HEVC" to 2, "AV1_10" to 3)[settings["codec"]]
      ?.takeIf { decodes(s.headset, gameToken, if (it == 2) 33 else 35, edge, rate, wait = 15_000) == 1 } ?: 1
    streams[s.session] = Stream(s.headset, gameToken, codec, edge, rate).start()
  }
  onClose = { s -> streams.remove(s.session)?.close() }
}
