/*
 * Helpers for video decoding setup that share no state. One finds a hardware AV1 decoder with
 * Main10 support for a size and rate. One walks AV1 OBUs for a sequence header. One pulls
 * parameter sets out of Annex B H.264 or HEVC data.
 */
package local.questlink.nativeclient

import android.media.MediaCodecInfo
import android.media.MediaCodecList

object VideoCodecConfig {
    /**
     * Returns the first matching decoder's name or null; a capability lookup that throws counts as
     * unsupported.
     */
    fun av1Decoder(width: Int, height: Int, frameRate: Int): String? =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { codec ->
            !codec.isEncoder && codec.isHardwareAccelerated && "video/av01" in codec.supportedTypes &&
                runCatching {
                    val caps = codec.getCapabilitiesForType("video/av01")
                    caps.profileLevels.any { it.profile == MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10 } &&
                        caps.videoCapabilities.areSizeAndRateSupported(width, height, frameRate.toDouble())
                }.getOrDefault(false)
        }?.name

    fun hasAv1SequenceHeader(bytes: ByteArray): Boolean {
        var offset = 0
        while (offset < bytes.size) {
            val header = bytes[offset++].toInt() and 0xff
            // Bits 7 and 0 must be clear and bit 1 (size field present) set; otherwise the whole
            // buffer is rejected.
            if (header and 0x83 != 0x02) return false
            // Skips the one-byte extension header when bit 2 is set.
            if (header and 0x04 != 0) offset++
            var size = 0L
            var shift = 0
            do {
                // Size is LEB128, seven bits per byte, at most eight bytes; 0x96 0x01 gives 0x16 +
                // (1 shl 7) = 150.
                if (offset >= bytes.size || shift > 49) return false
                val value = bytes[offset++].toInt() and 0xff
                size = size or (value.toLong() and 0x7f shl shift)
                shift += 7
            } while (value and 0x80 != 0)
            if (size > bytes.size - offset) return false
            // Bits 3 to 6 hold the OBU type, and type 1 counts only if non-empty.
            if (header shr 3 and 0x0f == 1) return size > 0
            offset += size.toInt()
        }
        return false
    }

    /**
     * For HEVC it returns one array joining types 32, 33, 34; for H.264 it returns types 7 and 8;
     * null if any is missing.
     */
    fun extract(bytes: ByteArray, hevc: Boolean): List<ByteArray>? {
        val starts = mutableListOf<Pair<Int, Int>>()
        var index = 0
        while (index + 3 < bytes.size) {
            val prefix = when {
                bytes[index] == 0.toByte() &&
                    bytes[index + 1] == 0.toByte() &&
                    bytes[index + 2] == 1.toByte() -> 3
                index + 4 < bytes.size &&
                    bytes[index] == 0.toByte() &&
                    bytes[index + 1] == 0.toByte() &&
                    bytes[index + 2] == 0.toByte() &&
                    bytes[index + 3] == 1.toByte() -> 4
                else -> 0
            }
            if (prefix > 0 && index + prefix + (if (hevc) 1 else 0) < bytes.size) {
                // For example, H.264 byte 0x67 gives 7 and HEVC byte 0x40 gives 32.
                val kind = if (hevc) bytes[index + prefix].toInt() and 0x7e shr 1 else bytes[index + prefix].toInt() and 0x1f
                starts += index to kind
                index += prefix + 1
            } else index++
        }
        // Each unit spans from its start code, included, to the next start code or the end, and a
        // repeated type keeps its last unit.
        val required = starts
            .withIndex()
            .filter { (_, unit) ->
                if (hevc) unit.second in 32..34 else unit.second == 7 || unit.second == 8
            }
            .associate { (index, unit) ->
                unit.second to bytes.copyOfRange(
                    unit.first,
                    starts.getOrNull(index + 1)?.first ?: bytes.size,
                )
            }
        if (hevc) {
            return listOf(listOf(required[32] ?: return null, required[33] ?: return null, required[34] ?: return null).reduce { acc, part -> acc + part })
        }
        return listOf(required[7] ?: return null, required[8] ?: return null)
    }
}
