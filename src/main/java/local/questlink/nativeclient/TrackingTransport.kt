/*
 * Runs a TCP server on port 8791 that serves one tracking peer at a time and streams it the newest
 * 400-byte payload, framed as a 440-byte packet that carries a sequence number and the 32-byte
 * key. A client first presents the key, but a first byte of 33 or 35 turns the connection into a
 * one-shot codec capability query that gets a single reply byte. start sets up three single-thread
 * executors that share state through atomic references. The acceptor installs peers, the sender
 * polls every 2 ms, and the watchdog drops a peer whose write stalls. close stops all three.
 */
package local.questlink.nativeclient

import android.media.MediaCodecList
import java.io.DataInputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * key is read again for each handshake and each packet; any value that is not exactly 32 ASCII
 * bytes rejects every client and suppresses sending.
 */
class TrackingTransport(private val key: () -> String) {
    /**
     * Holds only the newest payload; the sender takes it with getAndSet(null), so each payload is
     * sent at most once and unsent ones are overwritten.
     */
    private val latest = AtomicReference<ByteArray?>()
    private val acceptor = Executors.newSingleThreadExecutor()
    private val sender = Executors.newSingleThreadScheduledExecutor()
    private val watchdog = Executors.newSingleThreadScheduledExecutor()
    private val peer = AtomicReference<Socket?>()
    /**
     * Non-null only while the sender is inside a blocking write, so the watchdog can time it.
     */
    private val writing = AtomicReference<Write?>()
    @Volatile private var server: ServerSocket? = null
    @Volatile private var closed = false

    fun offer(payload: ByteArray) {
        // Other lengths are dropped, keeping packets at 4 + 4 + 32 + 400 = 440 bytes.
        if (payload.size == 400) latest.set(payload)
    }
    fun inactive() = latest.set(null)

    fun start() {
        acceptor.execute {
        var caught: Throwable? = null
        try {
            // The 500 ms accept timeout makes accept throw periodically, so the loop keeps
            // rechecking closed.
            val socket = ServerSocket(8791).apply { soTimeout = 500 }
            server = socket
            while (!closed) {
                val client = try {
                    socket.accept().apply {
                        // Bounds handshake reads to 2 s so a silent client cannot hold the only
                        // acceptor thread.
                        soTimeout = 2_000
                        tcpNoDelay = true
                    }
                } catch (ignored: IOException) { continue }
                try {
                    val input = DataInputStream(client.getInputStream())
                    val first = input.readUnsignedByte()
                    // 33 (HEVC) or 35 (AV1) opens a capability query instead of a tracking session
                    val negotiated = first == 33 || first == 35
                    val presented = ByteArray(32)
                    // In a session the first byte is already key byte 0, so only 31 more are read.
                    if (negotiated) input.readFully(presented) else {
                        presented[0] = first.toByte()
                        input.readFully(presented, 1, 31)
                    }
                    val expected = key().toByteArray(Charsets.US_ASCII)
                    // Rechecking closed keeps a shutdown during the handshake from installing a
                    // peer.
                    if (closed || expected.size != 32 || !MessageDigest.isEqual(presented, expected)) {
                        client.close()
                        continue
                    }
                    if (negotiated) {
                        client.use {
                            val edge = input.readUnsignedShort()
                            val frameRate = input.readUnsignedShort()
                            // The query body is two big-endian unsigned shorts, and the frame is
                            // twice as wide as tall: edge 1536 at 90 asks for 3072x1536 at 90 fps.
                            val supported = edge in listOf(1024, 1536, 2048) &&
                                frameRate in listOf(72, 80, 90, 120) &&
                                if (first == 35) VideoCodecConfig.av1Decoder(edge * 2, edge, frameRate) != null
                                else supportsHardwareHevc(edge, frameRate)
                            it.getOutputStream().write(if (supported) 1 else 0)
                        }
                        continue
                    }
                    // A newly authenticated peer replaces the previous one, which is closed.
                    peer.getAndSet(client)?.runCatching { close() }
                } catch (ignored: Exception) {
                    client.runCatching { close() }
                }
            }
            server?.runCatching { close() }
        } catch (error: Throwable) {
            caught = error
        } finally {
            server?.runCatching { close() }
        }
        // Rethrows failures such as a bind error inside the acceptor task; the watchdog and sender
        // are still scheduled.
        caught?.let { throw it }
        }
        // compareAndSet cancels only the write that is still current; closing its socket makes the
        // blocked write fail in the sender.
        watchdog.scheduleWithFixedDelay({
            val active = writing.get() ?: return@scheduleWithFixedDelay
            if (System.nanoTime() - active.started > 500_000_000L &&
                writing.compareAndSet(active, null)
            ) {
                peer.compareAndSet(active.peer, null)
                active.peer.runCatching { close() }
            }
        }, 100, 100, TimeUnit.MILLISECONDS)
        var counter = 0
        sender.scheduleWithFixedDelay({
            val current = peer.get() ?: return@scheduleWithFixedDelay
            // Checking peer first leaves the payload in place while no peer is connected.
            val payload = latest.getAndSet(null) ?: return@scheduleWithFixedDelay
            val expected = key().toByteArray(Charsets.US_ASCII)
            if (closed || expected.size != 32) return@scheduleWithFixedDelay
            try {
                // magic, sequence number, key, payload
                val packet = ByteBuffer.allocate(440)
                    .order(ByteOrder.LITTLE_ENDIAN).put(byteArrayOf(81, 88, 82, 55))
                    .putInt(counter++).put(expected).put(payload).array()
                // The start time is recorded before writing so the watchdog can time it; finally
                // clears it so an idle sender is never cut off.
                writing.set(Write(current, System.nanoTime()))
                current.getOutputStream().write(packet)
            } catch (ignored: Exception) {
                // compareAndSet avoids clearing a newer peer that the acceptor installed
                // meanwhile.
                peer.compareAndSet(current, null)
                current.runCatching { close() }
            } finally { writing.set(null) }
        }, 0, 2, TimeUnit.MILLISECONDS)
    }

    fun close() { closed = true; latest.set(null); server?.runCatching { close() }; peer.getAndSet(null)?.runCatching { close() }; sender.shutdownNow(); acceptor.shutdownNow(); watchdog.shutdownNow() }

    private fun supportsHardwareHevc(edge: Int, frameRate: Int) = runCatching {
        // Only the first HEVC decoder is examined, so if it is not hardware accelerated the answer
        // is false; any exception also yields false.
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { codec ->
            !codec.isEncoder && "video/hevc" in codec.supportedTypes
        }?.let { codec ->
            codec.isHardwareAccelerated &&
                codec.getCapabilitiesForType("video/hevc").videoCapabilities
                    .areSizeAndRateSupported(edge * 2, edge, frameRate.toDouble())
        } ?: false
    }.getOrDefault(false)
    private data class Write(val peer: Socket, val started: Long)
}
