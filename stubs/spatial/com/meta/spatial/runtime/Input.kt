// Stand-in for the Meta Spatial SDK: input bits, hits, listeners and pointer events.
package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

/** Controller button bits; the thumbstick directions are also spelled in lower camel case. */
object ButtonBits {
  const val ButtonTriggerL = 1 shl 0
  const val ButtonTriggerR = 1 shl 1
  const val ButtonMenu = 1 shl 2
  const val ButtonThumbLU = 1 shl 3
  const val ButtonThumbLD = 1 shl 4
  const val ButtonThumbLL = 1 shl 5
  const val ButtonThumbLR = 1 shl 6
  const val ButtonThumbRU = 1 shl 7
  const val ButtonThumbRD = 1 shl 8
  const val ButtonThumbRL = 1 shl 9
  const val ButtonThumbRR = 1 shl 10
  const val buttonThumbLU = ButtonThumbLU
  const val buttonThumbLD = ButtonThumbLD
  const val buttonThumbLL = ButtonThumbLL
  const val buttonThumbLR = ButtonThumbLR
  const val buttonThumbRU = ButtonThumbRU
  const val buttonThumbRD = ButtonThumbRD
  const val buttonThumbRL = ButtonThumbRL
  const val buttonThumbRR = ButtonThumbRR
  /** The bits of the left controller. */
  const val leftButtonMask =
      ButtonTriggerL or ButtonMenu or ButtonThumbLU or ButtonThumbLD or ButtonThumbLL or ButtonThumbLR
}

/** Hand microgesture bits. */
object MicrogestureBits {
  const val leftMicrogestureTapThumb = 1 shl 0
  const val leftMicrogestureSwipeLeft = 1 shl 1
  const val leftMicrogestureSwipeRight = 1 shl 2
  const val leftMicrogestureSwipeForward = 1 shl 3
  const val leftMicrogestureSwipeBack = 1 shl 4
  const val rightMicrogestureTapThumb = 1 shl 5
  const val rightMicrogestureSwipeLeft = 1 shl 6
  const val rightMicrogestureSwipeRight = 1 shl 7
  const val rightMicrogestureSwipeForward = 1 shl 8
  const val rightMicrogestureSwipeBack = 1 shl 9
}

/** Where a ray hit: the world point and the texture coordinate (0..1, v down) on the object. */
class HitInfo(val point: Vector3 = Vector3(), val textureCoordinate: Vector2 = Vector2())

/** Receives the input of the controllers whose ray is on a scene object. */
interface InputListener {
  fun onInput(
      receiver: SceneObject,
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changedIn: Int,
      buttonState: Int,
      downTime: Long,
  ): Boolean

  fun onPointerEvent(
      receiver: SceneObject,
      hitInfo: HitInfo,
      type: Int,
      sourceOfInput: Entity,
      scrollInfo: Vector2,
      semanticType: Int,
  ) {}

  /** The source's ray left [receiver]. */
  fun stopInput(receiver: SceneObject, sourceOfInput: Entity, downTime: Long) {}
}

enum class PointerEventType(val id: Int) {
  Hover(0),
  Unhover(1),
  Select(2),
  Unselect(3),
  Move(4),
  Cancel(5),
}

enum class SemanticType(val id: Int) {
  Grab(1),
  Scroll(2),
}

class PointerEvent(val type: Int, val source: Entity, val hitInfo: HitInfo, val semanticType: Int = 0)

/** The last position and press state a panel saw from one source. */
internal data class LastMotionInfo(val lastX: Float, val lastY: Float, val pressed: Boolean, val downTime: Long)
