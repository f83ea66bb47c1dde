/*
 * Runs a streamed game session frame by frame. onCreate reads the launch extras and builds the
 * tracking, video and audio transports, all keyed by the same token supplier. It also builds the
 * overlay, whose exit callback opens PlayerActivity and finishes this activity. It then starts the
 * transports and posts the loop. Each frame reads the controllers, drives the overlay, forwards
 * input to tracking only while focused, redraws the overlay when its revision changes, and
 * refreshes the statistics at most once a second. Focus changes gate audio and tracking, and
 * onDestroy cancels the loop before closing every part.
 */
package local.questlink.nativeclient

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import local.questlink.player.PlayerActivity
import stubs.xr.XrInput
import stubs.xr.XrRenderer

/**
 * The game stream: tracking (8791), video (8792) and audio (8793) keyed by the game token, the in-game menu, and a
 * frame loop at the headset's 72 Hz joining them. [renderer] and [input] stand for the OpenXR renderer and the
 * controllers.
 */
class NativeXrActivity : Activity() {
  /**
   * Set once in onCreate from the display extras; only this class can replace it, but callers may
   * read its state.
   */
  lateinit var renderer: XrRenderer
    private set
  val input = XrInput()
  private lateinit var tracking: TrackingTransport
  private lateinit var video: VideoReceiver
  private lateinit var audio: AudioReceiver
  private lateinit var overlay: GameOverlay
  /**
   * Stays null unless the "streamStats" extra is true, and frame() skips the statistics block
   * while it is null.
   */
  private var stats: StreamStatsTexture? = null
  private val handler = Handler(Looper.getMainLooper())
  /**
   * A single instance, so the repost at the end of frame() and removeCallbacks in onDestroy refer
   * to the same callback.
   */
  private val loop = Runnable { frame() }
  /**
   * The last overlay revision given to the renderer; revision 0 means no overlay and is set
   * without drawing.
   */
  private var drawn = 0
  /**
   * Each reconnect message is said once, when it changes; a change to empty is recorded but not
   * said.
   */
  private var shown = ""
  /**
   * Stays -1 without the extra; the link speed is added to the Mbit/s line only when it is above
   * 0.
   */
  private var speedMbps = -1
  private var nextStats = 0L
  /**
   * Payload bytes at the last update; delayNs and delayed sum and count the presented delays since
   * then.
   */
  private var statsBytes = 0L
  private var delayNs = 0L
  private var delayed = 0
  private var focused = true

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    Language.init(this)
    val token = intent.getStringExtra("token").orEmpty()
    val host = intent.getStringExtra("controlHost").orEmpty()
    renderer = XrRenderer(intent.getFloatExtra("gamma", 1f), intent.getFloatExtra("contrast", 1f),
      intent.getFloatExtra("saturation", 1f), intent.getFloatExtra("sharpness", 0f))
    tracking = TrackingTransport { token }
    // The pts is treated as microseconds on the System.nanoTime clock: pts*1000 is nanoseconds,
    // and the difference is the decoder delay.
    video = VideoReceiver({ token }, { renderer.surface }, ::say, ::say, { renderer.video = it }) { pts, _ ->
      renderer.decoded(System.nanoTime() - pts * 1000)
    }
    audio = AudioReceiver { token }
    overlay = GameOverlay({ host }, { token }) { startActivity(Intent(this, PlayerActivity::class.java)); finish() }
    if (intent.getBooleanExtra("streamStats", false)) stats = StreamStatsTexture()
    speedMbps = intent.getIntExtra("speedMbps", -1)
    // With no "gameId" extra, the overlay expects no launch.
    intent.getStringExtra("gameId")?.let(overlay::expectLaunch)
    tracking.start(); video.start(); audio.start()
    handler.post(loop)
  }

  private fun say(text: String) = renderer.message(Language.text(text))

  private fun frame() {
    val packet = input.packet()
    overlay.input(packet)
    if (focused) tracking.offer(packet)
    overlay.tick(renderer.video)
    // For example, three presented delays of 12,000,000 ns sum to 36,000,000 ns, and the stats
    // line then reports 12 ms.
    renderer.presented { delayNs += it; delayed++; overlay.frame(it, video.frameRate) }
    val revision = overlay.visibleRevision()
    if (revision != drawn) {
      drawn = revision
      if (revision != 0) overlay.draw()
      renderer.overlay = revision
    }
    if (overlay.reconnectMessage != shown) {
      shown = overlay.reconnectMessage
      if (shown.isNotEmpty()) say(shown)
    }
    val now = SystemClock.elapsedRealtime()
    // nextStats starts at 0, so the first frame already updates the statistics.
    stats?.takeIf { now >= nextStats }?.let {
      // Once a second: the codec and mode, the stream's Mbit/s (over the measured link's), the mean decoder delay.
      val bytes = video.payloadBytes.get()
      val lines = listOf("${video.codecLabel} ${video.frameWidth}×${video.frameHeight} · ${video.frameRate} Hz",
        "%.1f%s Mbit/s".format((bytes - statsBytes) * 8 / 1e6, if (speedMbps > 0) " / $speedMbps" else ""),
        "${if (delayed > 0) delayNs / delayed / 1_000_000 else 0} ms")
      it.update(lines[0], lines[1], lines[2])
      renderer.stats = lines
      statsBytes = bytes; delayNs = 0; delayed = 0; nextStats = now + 1000
    }
    // 14 ms approximates 1000/72 ≈ 13.9 ms, one headset frame.
    handler.postDelayed(loop, 14)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    audio.active(hasFocus)
    focused = hasFocus
    // Losing focus also tells tracking it is inactive, in addition to the offers stopping.
    if (!hasFocus) tracking.inactive()
  }

  override fun onDestroy() {
    // The loop is cancelled first, so no frame runs against closed transports.
    handler.removeCallbacks(loop)
    overlay.close(); video.close(); audio.close(); tracking.close(); renderer.close()
    super.onDestroy()
  }
}
