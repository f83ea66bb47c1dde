/*
 * Accepts one TCP client at a time on a fixed port, checks a 32-byte ASCII key the client sends
 * first, then reads framed video units and feeds them to a MediaCodec decoder that renders onto
 * the supplied Surface. start() runs the listen loop on a single-thread executor and calls
 * decode() for each authenticated connection. decode() creates the decoder once a unit carries
 * codec configuration, then starts an output thread that matches each decoded buffer to its pose
 * by presentation time before rendering. The reading and output threads share the pending map, the
 * decoderOpen flag and the decoderFailure slot. close() sets closed and closes both sockets, which
 * unblocks accept and read so both loops exit.
 */
package local.questlink.nativeclient

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

/**
 * Every constructor parameter is a callback: key is re-read for each connection, and surface may
 * return null until a surface is ready.
 */
class VideoReceiver(
    private val key: () -> String,
    private val surface: () -> Surface?,
    private val status: (String) -> Unit,
    private val notice: (String) -> Unit,
    private val visible: (Boolean) -> Unit,
    private val decoded: (Long, FloatArray) -> Unit,
) {
    /**
     * A single thread means connections are served one after another, never concurrently.
     */
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var server: ServerSocket? = null
    @Volatile private var client: Socket? = null
    @Volatile private var closed = false
    /**
     * frameWidth, frameHeight, frameRate and codecLabel are set only when a decoder is created,
     * from the header of that connection.
     */
    @Volatile var frameWidth = 0
        private set
    @Volatile var frameHeight = 0
        private set
    @Volatile var frameRate = 72
        private set
    @Volatile var codecLabel = ""
        private set
    /**
     * Running total of payload bytes across all connections, counted before decoding, so it
     * includes units that are dropped.
     */
    val payloadBytes = AtomicLong()

    /**
     * Every call queues another listen loop on the same executor, and that loop runs only after
     * the previous one exits.
     */
    fun start() = worker.execute {
        try {
            // The 1 s accept timeout makes the loop recheck closed about once a second. The empty
            // catch below absorbs those timeouts.
            val listener = ServerSocket(8792).apply { soTimeout = 1_000 }
            server = listener
            while (!closed) {
                try {
                    // Each blocking read fails after 5 s without data. tcpNoDelay keeps small
                    // writes from being batched.
                    val accepted = listener.accept().apply { soTimeout = 5_000; tcpNoDelay = true }
                    client = accepted
                    try {
                        val received = ByteArray(32)
                        val input = DataInputStream(accepted.getInputStream())
                        input.readFully(received)
                        val expected = key().toByteArray(Charsets.US_ASCII)
                        // The comparison takes the same time wherever the bytes differ. If the key
                        // does not encode to exactly 32 ASCII bytes, every client is rejected.
                        // continue still runs the finally block, which closes the socket.
                        if (expected.size != 32 || !MessageDigest.isEqual(received, expected)) continue
                        try {
                            decode(input)
                            // decode returns normally only at end of stream or after close, so
                            // this notice means the sender ended the stream.
                            if (!closed) {
                                notice("ПК завершил видеопоток. Проверьте, открыта ли игра.")
                            }
                        } catch (cause: Exception) {
                            if (!closed) {
                                Log.w("QuestLinkXR", "Video stream ended", cause)
                                notice(when {
                                    // Order matters: SocketTimeoutException is an IOException, so
                                    // it is tested first. Any error from decodeUnit arrives
                                    // wrapped in DecoderFailure.
                                    cause is DecoderFailure || cause is MediaCodec.CodecException ->
                                        "Шлем не смог декодировать видео. Снизьте профиль графики или выберите H.264."
                                    cause is SocketTimeoutException ->
                                        "Кадр не получен целиком за 5 секунд. Проверьте скорость подключения."
                                    cause is IOException ->
                                        "Связь прервалась во время передачи. Проверьте кабель или Wi-Fi."
                                    cause is ProtocolFailure ->
                                        "Шлем получил несовместимый видеопоток. Обновите Dragon Pie на обоих устройствах."
                                    else -> "Видеопоток прерван. Причина не определена."
                                })
                            }
                        }
                    } catch (cause: Exception) {
                        if (!closed) {
                            status("Видеосвязь завершена: ${cause.javaClass.simpleName}")
                        }
                    } finally {
                        // Runs for every accepted socket, including key mismatches, and hides the
                        // view after each connection.
                        accepted.close()
                        client = null
                        visible(false)
                    }
                } catch (_: SocketTimeoutException) {}
            }
        } catch (cause: Exception) {
            // A bind failure or other listener error ends the worker with no retry.
            if (!closed) status("Видеоприёмник: ${cause.javaClass.simpleName}")
        }
    }

    /**
     * All decoder state is local to one connection. The video mode is fixed by the first header
     * and must not change afterwards.
     */
    private fun decode(input: InputStream) {
        val stream = DataInputStream(input)
        var codec: MediaCodec? = null
        var decodeWidth = 0
        var decodeHeight = 0
        var decodeRate = 72
        var decodeCodec = 1
        // Upper bound on one unit's length, also passed to the decoder as its maximum input size.
        val packetBytes = 4_194_304
        // Strictly increasing microsecond timestamp that keys each pose in pending.
        var videoPts = 0L
        var lastFrameId = 0L
        val pending = ConcurrentHashMap<Long, FloatArray>()
        val decoderOpen = AtomicBoolean(false)
        val decoderFailure = AtomicReference<Exception?>(null)
        var output: Thread? = null
        var waitingForFrames = false

        // Returns without decoding, and without storing the pose, while there is no surface or the
        // unit lacks codec configuration. Units before the first configuration-bearing unit are
        // therefore discarded.
        fun decodeUnit(unit: ByteArray, pose: FloatArray) {
            if (codec == null) {
                val target = surface() ?: return
                val isAv1 = decodeCodec == 3
                val config = if (isAv1) {
                    // For AV1 the unit must contain a sequence header. The configuration stays
                    // in-band, so no csd buffers are set.
                    if (!VideoCodecConfig.hasAv1SequenceHeader(unit)) return
                    emptyList()
                } else {
                    // A null result means no configuration was found in this unit, so the unit is
                    // dropped.
                    VideoCodecConfig.extract(unit, decodeCodec == 2) ?: return
                }
                val type = when (decodeCodec) { 2 -> "video/hevc"; 3 -> "video/av01"; else -> "video/avc" }
                val format = MediaFormat.createVideoFormat(type, decodeWidth, decodeHeight)
                frameWidth = decodeWidth; frameHeight = decodeHeight
                format.setInteger(MediaFormat.KEY_FRAME_RATE, decodeRate)
                frameRate = decodeRate
                codecLabel = when (decodeCodec) { 2 -> "HEVC"; 3 -> "AV1 10-bit"; else -> "H.264" }
                // Buffers become csd-0, csd-1 and so on, in the order extract returns them.
                config.forEachIndexed { index, bytes -> format.setByteBuffer("csd-$index", ByteBuffer.wrap(bytes)) }
                format.setInteger("low-latency", 1)
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, packetBytes)
                // requireNotNull throws when no AV1 decoder name is returned. The caller then
                // reports that as a DecoderFailure.
                val decoder =
                    if (isAv1) MediaCodec.createByCodecName(requireNotNull(VideoCodecConfig.av1Decoder(decodeWidth, decodeHeight, decodeRate)))
                    else MediaCodec.createDecoderByType(type)
                codec = decoder
                status("Decoder: ${decoder.name}, $type, ${decodeWidth}x$decodeHeight, $decodeRate fps")
                decoder.configure(format, target, null, 0)
                decoder.start()
                decoderOpen.set(true)
                output = Thread({
                    val info = MediaCodec.BufferInfo()
                    var outputFrames = 0
                    try {
                        while (decoderOpen.get() && !closed) {
                            // The 2 ms wait lets the loop notice decoderOpen going false. Negative
                            // indices, such as format or buffer changes, are ignored.
                            val outputIndex = decoder.dequeueOutputBuffer(info, 2_000)
                            if (outputIndex >= 0) {
                                // Never render a frame whose pose is missing.
                                val telemetry = pending.remove(info.presentationTimeUs)
                                if (telemetry == null) {
                                    // Passing false discards the buffer without drawing it.
                                    decoder.releaseOutputBuffer(outputIndex, false)
                                    continue
                                }
                                // The pose callback runs before the buffer is released for
                                // rendering.
                                decoded(info.presentationTimeUs, telemetry)
                                decoder.releaseOutputBuffer(outputIndex, true)
                                // visible(true) fires once per decoder, on its first rendered
                                // frame.
                                if (outputFrames++ == 0) visible(true)
                            }
                        }
                    } catch (cause: Exception) {
                        // Errors after decoderOpen is cleared come from shutdown and are ignored.
                        // Other errors are stored, and the socket is closed so the blocked reader
                        // wakes and rethrows them.
                        if (decoderOpen.get() && !closed) {
                            decoderFailure.set(cause)
                            runCatching { client?.close() }
                        }
                    }
                }, "QuestLink decoder output").apply { start() }
            }
            // Surfaces an output-thread failure before queueing more input.
            decoderFailure.get()?.let { throw it }
            val decoder = codec!!
            // Retries in 2 ms waits for about 500 ms. If no buffer frees up, a live session is
            // treated as a stalled decoder.
            var inputIndex = decoder.dequeueInputBuffer(2_000)
            val inputDeadline = SystemClock.uptimeMillis() + 500
            while (inputIndex < 0 && !closed && SystemClock.uptimeMillis() < inputDeadline) {
                decoderFailure.get()?.let { throw it }
                inputIndex = decoder.dequeueInputBuffer(2_000)
            }
            if (inputIndex < 0 && !closed) {
                throw IllegalStateException("Decoder stopped accepting video")
            }
            // When closed has been set, a unit with no free buffer is skipped silently.
            if (inputIndex >= 0) {
                val input = decoder.getInputBuffer(inputIndex)!!
                input.clear(); input.put(unit)
                // Example: previous 1000 and clock 999 gives 1001, so keys stay unique even when
                // the clock repeats or steps back.
                videoPts = maxOf(videoPts + 1, System.nanoTime() / 1_000)
                // Because the check precedes the insert, pending never exceeds 32 entries.
                // Exceeding it throws IllegalStateException.
                check(pending.size < 32) { "Decoder frame queue stalled" }
                pending[videoPts] = pose
                decoder.queueInputBuffer(inputIndex, 0, unit.size, videoPts, 0)
            }
        }

        try {
            while (!closed) {
                val first = try {
                    // Reading one byte first lets idle gaps between frames time out harmlessly.
                    // Once a frame has started, a timeout in the remaining reads propagates
                    // instead.
                    stream.read()
                } catch (_: SocketTimeoutException) {
                    decoderFailure.get()?.let { throw it }
                    if (!waitingForFrames) {
                        status("Ожидание кадров от ПК (соединение сохранено)")
                        waitingForFrames = true
                    }
                    continue
                }
                // -1 means end of stream. If the output thread closed the socket, its stored cause
                // is reported instead of a clean end.
                if (first < 0) {
                    decoderFailure.get()?.let { throw it }
                    break
                }
                if (waitingForFrames) {
                    status("Передача кадров возобновлена")
                    waitingForFrames = false
                }
                // Fixed layout: 4-byte magic, int length, long frame id, an unused long, then 22
                // floats (4+4+8+8+88 = 112 bytes).
                val header = ByteArray(112)
                header[0] = first.toByte()
                stream.readFully(header, 1, header.size - 1)
                val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                val magic = String(header, 0, 4, Charsets.US_ASCII)
                if (magic !in listOf("QXV1", "QXV2", "QXV3", "QXV4")) throw ProtocolFailure("Unsupported video protocol")
                val newWidth: Int; val newHeight: Int; val newRate: Int; val newCodec: Int
                // QXV1 carries no metadata and implies 2048x1024 at 72 fps with codec 1.
                if (magic == "QXV1") { newWidth = 2048; newHeight = 1024; newRate = 72; newCodec = 1 }
                else {
                    // After the header come width and height, then the rate for QXV3 and QXV4,
                    // then the codec for QXV4.
                    val metaBytes = if (magic == "QXV4") 16 else if (magic == "QXV3") 12 else 8
                    val meta = ByteArray(metaBytes); stream.readFully(meta)
                    val metaBuffer = ByteBuffer.wrap(meta).order(ByteOrder.LITTLE_ENDIAN)
                    newWidth = metaBuffer.int; newHeight = metaBuffer.int
                    newRate = if (magic == "QXV3" || magic == "QXV4") metaBuffer.int else 72
                    newCodec = if (magic == "QXV4") metaBuffer.int else 1
                }
                if (newCodec !in 1..3) throw ProtocolFailure("Unsupported codec")
                if (newRate !in listOf(72, 80, 90, 120)) throw ProtocolFailure("Unsupported frame rate")
                // Only side-by-side stereo sizes pass, for example height 1536 with width 3072.
                if (!(newHeight in listOf(1024, 1536, 2048) && newWidth == newHeight * 2)) {
                    throw ProtocolFailure("Unsupported stereo resolution")
                }
                // decodeWidth of 0 marks the first header. Later headers must repeat the same
                // mode, because the decoder is configured only once.
                if (decodeWidth != 0 && (decodeWidth != newWidth || decodeHeight != newHeight || decodeRate != newRate || decodeCodec != newCodec)) {
                    throw ProtocolFailure("Video mode changed without a new session")
                }
                decodeWidth = newWidth
                decodeHeight = newHeight
                decodeRate = newRate
                decodeCodec = newCodec
                // Skips the magic, which was already checked.
                buffer.position(4)
                val length = buffer.int
                val frameId = buffer.long
                buffer.long
                // Frame ids must strictly increase, so duplicates and reordered frames are
                // rejected. Since lastFrameId starts at 0, the first id must be at least 1.
                if (!(length in 1..packetBytes && frameId > lastFrameId)) throw ProtocolFailure("Invalid video header")
                val pose = FloatArray(22) { buffer.float }
                if (!pose.indices.all { pose[it].isFinite() }) throw ProtocolFailure("Invalid frame pose")
                // Per eye, slots 3..6 hold a unit rotation and 7..10 the field-of-view angles.
                for (eye in 0..1) {
                    val base = eye * 11
                    // Sum of squares of the four rotation slots. For example, (0,0,0,1) gives 1.0,
                    // which lies inside the 0.98 to 1.02 band.
                    val norm = (3..6).sumOf { pose[base + it].toDouble() * pose[base + it] }
                    // Slot 7 must be below slot 8 and slot 10 below slot 9. Each of the four
                    // angles must have magnitude under 1.57.
                    val invertedFov = pose[base + 7] >= pose[base + 8] ||
                        pose[base + 10] >= pose[base + 9]
                    if (!(norm in 0.98..1.02 && !invertedFov && (7..10).all { abs(pose[base + it]) < 1.57f })) {
                        throw ProtocolFailure("Invalid frame projection")
                    }
                }
                // The whole payload is consumed even if decodeUnit later drops it, which keeps the
                // stream aligned on the next header.
                val unit = ByteArray(length)
                stream.readFully(unit)
                payloadBytes.addAndGet(length.toLong())
                try {
                    decodeUnit(unit, pose)
                } catch (cause: Exception) {
                    // Wrapping lets start() choose the decoder message for any failure inside
                    // decodeUnit.
                    throw DecoderFailure(cause)
                }
                // Advanced only after the unit was handed off without error.
                lastFrameId = frameId
            }
        } catch (cause: Exception) {
            // Prefers the output thread's failure over secondary errors such as the socket closed
            // by that thread.
            throw decoderFailure.get()?.let { DecoderFailure(it) } ?: cause
        } finally {
            // Clearing the flag stops the output loop within one 2 ms wait. Joining before stop
            // and release keeps that thread from touching a released codec.
            decoderOpen.set(false)
            var interrupted = false
            while (output?.isAlive == true) {
                try {
                    output?.join()
                } catch (_: InterruptedException) {
                    // An interrupt is remembered and the join retried, then the interrupt is
                    // restored after cleanup.
                    interrupted = true
                }
            }
            try {
                codec?.stop()
            } finally {
                codec?.release()
            }
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * Marker types that start() maps to specific user notices.
     */
    private class DecoderFailure(cause: Throwable? = null) : Exception(cause)
    private class ProtocolFailure(message: String) : Exception(message)

    /**
     * closed is never reset, so a closed receiver cannot be restarted. shutdownNow also interrupts
     * the worker thread.
     */
    fun close() {
        closed = true
        client?.close(); server?.close(); worker.shutdownNow()
    }
}
