// Stand-in for the headset device's controllers (OpenXR actions on the device): fills the 400-byte input packet
// that GameOverlay.input filters and TrackingTransport sends to the PC.
package stubs.xr

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Little-endian: 0 head position (x, y, z), 12 head rotation (x, y, z, w), 28 field of view per eye (left, right,
 * up, down in radians); 60 left and 112 right controller: button bits (1 trigger, 2 grip, 8 A/X, 32 menu), trigger,
 * grip, stick x, stick y. The rest (controller poses, hand joints) stays zero here.
 */
class XrInput {
  class Controller {
    @Volatile var buttons = 0
    @Volatile var trigger = 0f
    @Volatile var grip = 0f
    @Volatile var stickX = 0f
    @Volatile var stickY = 0f
  }
  val left = Controller()
  val right = Controller()

  fun packet(): ByteArray = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN).apply {
    floatArrayOf(0f, 1.6f, 0f, 0f, 0f, 0f, 1f, -0.8f, 0.8f, 0.8f, -0.8f, -0.8f, 0.8f, 0.8f, -0.8f).forEach { putFloat(it) }
    listOf(left, right).forEachIndexed { hand, c ->
      position(60 + 52 * hand)
      putInt(c.buttons).putFloat(c.trigger).putFloat(c.grip).putFloat(c.stickX).putFloat(c.stickY)
    }
  }.array()

  companion object {
    const val TRIGGER = 1
    const val MENU = 32
  }
}
