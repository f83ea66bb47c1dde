// Stand-in for the headset's OpenXR renderer (native on the device, not rebuilt): it would draw the decoded video,
// the overlay and the statistics texture with the display grading; here it keeps what it is handed.
package stubs.xr

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

class XrRenderer(val gamma: Float, val contrast: Float, val saturation: Float, val sharpness: Float) {
  private val texture = SurfaceTexture(1)
  /** The video texture's surface, which the decoder renders into. */
  val surface = Surface(texture)
  /** Video is showing. */
  @Volatile var video = false
  @Volatile var frames = 0
    private set
  /** Revision of the overlay texture drawn over the video; 0 while hidden. */
  @Volatile var overlay = 0
  /** The statistics texture's lines; null while statistics are off. */
  @Volatile var stats: List<String>? = null
  /** Status lines and notices, as the headset would show them. */
  val messages = CopyOnWriteArrayList<String>()
  private val delays = ConcurrentLinkedQueue<Long>()

  /** A decoded frame reached [surface] [delayNs] after it was queued. */
  fun decoded(delayNs: Long) { frames++; delays += delayNs }

  /** Hands each frame's decoder delay presented since the last call to [each]. */
  fun presented(each: (Long) -> Unit) { while (true) each(delays.poll() ?: break) }

  fun message(text: String) { Log.i("QuestLinkXR", text); messages += text }

  fun close() { surface.release(); texture.release() }
}
