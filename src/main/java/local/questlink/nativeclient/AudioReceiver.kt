/*
 * Receives a PCM16 stereo stream over TCP and plays it through an AudioTrack. A background thread
 * listens on port 8793 and serves one peer at a time, passing it to receive. receive checks a
 * 32-byte ASCII pairing key and a 16-byte header, then plays length-prefixed packets until end of
 * stream, an error or close. The guard lock keeps the track consistent between the receive thread
 * and active(), which mutes playback instead of stopping it. close sets the closed flag and closes
 * both sockets, so blocked calls are released.
 */
package local.questlink.nativeclient

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.io.DataInputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.concurrent.thread

class AudioReceiver(private val key: () -> String) {
    /**
     * Lock for track, which is written by the receive thread and read by active(); track is only
     * touched inside this lock.
     */
    private val guard = Any()

    @Volatile
    private var server: ServerSocket? = null

    @Volatile
    private var peer: Socket? = null

    private var track: AudioTrack? = null

    @Volatile
    private var active = false

    @Volatile
    private var closed = false

    /**
     * The flag is stored so that a track created later starts at the right volume; volume 0 mutes
     * while packets keep being consumed.
     */
    fun active(value: Boolean) {
        active = value
        synchronized(guard) { track?.setVolume(if (value) 1f else 0f) }
    }

    fun start() { thread(name = "Dragon Pie audio") {
        try {
            // The 1-second accept timeout lets the loop recheck closed; each timeout is swallowed
            // by the inner catch.
            val listener = ServerSocket(8793).apply { soTimeout = 1_000 }
            server = listener
            while (!closed) try {
                val socket = listener.accept()
                socket.soTimeout = 2_000
                socket.tcpNoDelay = true
                peer = socket
                // Exceptions after close are expected because close shuts the socket, so they are
                // only logged while still open; the socket is always closed and peer cleared.
                try { receive(socket) } catch (e: Exception) { if (!closed) Log.w("QuestLinkAudio", "Audio connection ended: ${e.javaClass.simpleName}") } finally { socket.close(); peer = null }
            } catch (_: SocketTimeoutException) {}
        } catch (e: Exception) { if (!closed) Log.e("QuestLinkAudio", "Audio receiver stopped", e) } finally { server?.close(); server = null }
    } }

    @Throws(IOException::class)
    private fun receive(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val supplied = ByteArray(32).also(input::readFully)
        val expected = key().toByteArray(Charsets.US_ASCII)
        // A wrong key or a key that is not 32 bytes throws IllegalArgumentException, which ends
        // only this connection.
        require(expected.size == 32 && MessageDigest.isEqual(supplied, expected)) { "Audio pairing failed" }
        val header = ByteArray(16).also(input::readFully)
        val view = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        // The header is four little-endian ints: this magic value, the sample rate, and two fields
        // that must both equal 2.
        val magic = view.int
        require(magic == 0x31415851) { "Audio protocol" }
        val rate = view.int
        require(rate in 8_000..96_000 && view.int == 2 && view.int == 2) { "Audio format" }
        val minimum = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        require(minimum > 0) { "Audio rate unavailable" }
        val created = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            // At least 40 ms of stereo PCM16 (rate / 25 frames, 4 bytes per frame).
            .setBufferSizeInBytes(maxOf(minimum, rate / 25 * 4))
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
        var written = 0L
        var dropped = 0L
        try {
            check(created.state == AudioTrack.STATE_INITIALIZED)
            // For example, a rate of 48000 gives 1920 frames; the log reports the size actually
            // applied.
            created.bufferSizeInFrames = rate / 25
            // The track is published and its volume set under the lock, so an active() call cannot
            // slip in between the two steps.
            synchronized(guard) { track = created; created.setVolume(if (active) 1f else 0f) }
            created.play()
            // A single byte 1 tells the sender that playback has started.
            socket.getOutputStream().write(1)
            Log.i("QuestLinkAudio", "Playing PCM16 stereo $rate Hz; buffer=${created.bufferSizeInFrames} frames")
            while (!closed) {
                // A read timeout only means no data yet; keep waiting.
                val first = try { input.read() } catch (_: SocketTimeoutException) { continue }
                if (first < 0) break
                // Each packet is a 4-byte little-endian frame count followed by frames*4 bytes.
                // The first byte is read on its own so that a timeout between packets is not
                // fatal.
                val packetHeader = ByteArray(4).also {
                    it[0] = first.toByte()
                    input.readFully(it, 1, 3)
                }
                val frames = ByteBuffer.wrap(packetHeader).order(ByteOrder.LITTLE_ENDIAN).int
                // 960 frames is 3840 bytes; zero, negative or larger counts end the connection.
                require(frames in 1..960) { "Audio packet too large" }
                val packet = ByteArray(frames * 4).also(input::readFully)
                // A non-blocking write keeps reading from stalling. For example, 960 frames with
                // count 2560 bytes adds 640 written and 320 dropped.
                val count = created.write(packet, 0, packet.size, AudioTrack.WRITE_NON_BLOCKING)
                if (count < 0) error("AudioTrack write failed: $count")
                written += count / 4
                dropped += (packet.size - count) / 4
            }
        } finally {
            // Clearing track under the lock before release means active() never sets the volume on
            // a released track.
            synchronized(guard) {
                track = null
                runCatching { created.stop() }
                created.release()
            }
            Log.i("QuestLinkAudio", "Stopped: written=$written dropped=$dropped frames")
        }
    }

    /**
     * Closing the peer and the server unblocks any pending read or accept, and the loops then exit
     * because closed is set.
     */
    fun close() {
        closed = true
        runCatching { peer?.close() }
        runCatching { server?.close() }
    }
}
