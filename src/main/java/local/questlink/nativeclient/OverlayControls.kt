/*
 * Filters each input packet before it reaches the game and turns overlay input into toggle, move
 * and select callbacks. The packet holds two 20-byte hand blocks at offsets 60 and 112: an int of
 * button bits, then floats at +4 and +8, and a pair at +12 and +16 whose second float is read as
 * stick Y. filter keeps held-state arrays across calls, so inputs pressed while the overlay was
 * open stay hidden from the game until released. sendGameMenu opens a short window in which filter
 * sets bit 32 in the first block.
 */
package local.questlink.nativeclient

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max

class OverlayControls {
    private val handOffsets = intArrayOf(60, 112)
    private var gameMenuUntil = 0L
    private val heldBits = IntArray(2)
    private val heldTrigger = BooleanArray(2)
    private val heldGrip = BooleanArray(2)
    private val heldStick = BooleanArray(2)
    private var heldAxis = false
    private var heldMenu = false
    private var heldSelect = false

    fun sendGameMenu(now: Long) {
        gameMenuUntil = now + 150
    }

    fun filter(
        packet: ByteArray,
        now: Long,
        visible: () -> Boolean,
        toggle: () -> Unit,
        move: (Int) -> Unit,
        select: () -> Unit,
    ) {
        // 132 is the end of the second hand block (112 + 20); shorter packets pass through
        // untouched.
        if (packet.size < 132) return
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        val menu = buffer.getInt(60) and 32 != 0
        val selectPressed = (buffer.getInt(60) or buffer.getInt(112)) and 9 != 0
        val leftStickY = buffer.getFloat(76)
        val rightStickY = buffer.getFloat(128)
        val stick = if (abs(leftStickY) >= abs(rightStickY)) leftStickY else rightStickY
        val wasVisible = visible()
        // Menu acts only on the press edge; in the packet where it toggles, move and select are
        // skipped.
        if (menu && !heldMenu) toggle() else if (wasVisible) {
            if (!heldAxis && abs(stick) > 0.65f) move(if (stick > 0f) -1 else 1)
            if (selectPressed && !heldSelect) select()
        }
        heldMenu = menu
        heldSelect = selectPressed
        // Hysteresis so one stick push moves the selection only once.
        heldAxis = if (heldAxis) abs(stick) > 0.32f else abs(stick) > 0.65f
        // Read again because toggle may have changed visibility; input is hidden if the overlay
        // was shown before or after this packet.
        val overlayVisible = visible()
        buffer.putInt(60, buffer.getInt(60) and 32.inv())
        for (hand in handOffsets.indices) {
            val offset = handOffsets[hand]
            val bits = buffer.getInt(offset)
            val trigger = buffer.getFloat(offset + 4) > 0.2f
            val grip = buffer.getFloat(offset + 8) > 0.2f
            val stick = max(
                abs(buffer.getFloat(offset + 12)),
                abs(buffer.getFloat(offset + 16)),
            ) > 0.2f
            if (wasVisible || overlayVisible) {
                // The overlay owns the input: remember what is held and hide it from the game.
                heldBits[hand] = bits
                heldTrigger[hand] = trigger
                heldGrip[hand] = grip
                heldStick[hand] = stick
                packet.fill(0, offset, offset + 20)
            } else {
                // Keep suppressing inputs still held since the overlay closed.
                var output = bits and heldBits[hand]
                heldBits[hand] = output
                heldTrigger[hand] = heldTrigger[hand] && trigger
                heldGrip[hand] = heldGrip[hand] && grip
                heldStick[hand] = heldStick[hand] && stick
                if (heldTrigger[hand]) {
                    output = output or 1
                    buffer.putFloat(offset + 4, 0f)
                }
                if (heldGrip[hand]) {
                    output = output or 2
                    buffer.putFloat(offset + 8, 0f)
                }
                if (heldStick[hand]) {
                    buffer.putFloat(offset + 12, 0f)
                    buffer.putFloat(offset + 16, 0f)
                }
                buffer.putInt(offset, output.inv() and bits)
            }
        }
        // The menu bit was cleared from every packet above; it is restored only while the overlay
        // is hidden and now is before the time set by sendGameMenu, now + 150.
        if (!overlayVisible && now < gameMenuUntil) {
            buffer.putInt(60, buffer.getInt(60) or 32)
        }
    }
}
