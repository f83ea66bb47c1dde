// Stand-in for the headset device's video decoders under Robolectric (Robolectric is test-only, so this lives with the
// tests): hardware H.264, HEVC (Main, level 5.1) and AV1 (Main10, level 5.1) in MediaCodecList, and MediaCodec
// pass-through decoders that note the format and surface they were configured with.
package local.questlink.nativeclient

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object HeadsetDecoders {
  val configured = CopyOnWriteArrayList<Pair<MediaFormat, Surface?>>()

  /** Registers the decoders; Robolectric clears them after each test. */
  fun install() {
    configured.clear()
    add("c2.qti.avc.decoder", "video/avc", CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52)
    add("c2.qti.hevc.decoder", "video/hevc", CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel51)
    add("c2.qti.av1.decoder", "video/av01", CodecProfileLevel.AV1ProfileMain10, CodecProfileLevel.AV1Level51)
  }

  private fun add(name: String, type: String, profile: Int, level: Int) {
    val levels = arrayOf(CodecProfileLevel().also { it.profile = profile; it.level = level })
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(true).setIsVendor(true)
      .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, type) }).setProfileLevels(levels)
        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)).build()).build())
    // createDecoderByType finds a decoder by its type, createByCodecName (AV1, ExoPlayer) by its name.
    val config = ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20, object : ShadowMediaCodec.CodecConfig.Codec {
      override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
      override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        configured += format to surface
      }
    })
    listOf(name, type).forEach { ShadowMediaCodec.addDecoder(it, config) }
  }
}
