// Stand-in for the Meta Spatial SDK (isdk): helpers of IsdkResizeSystem and the handle
// coordinator, and the handle haptics (which the stand-in device does not play).
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.isdk.handles.IsdkPanelHandleCoordinator
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.absoluteTransformAndScale
import com.meta.spatial.toolkit.getAbsoluteTransform

/**
 * Supplies the helpers the resize code uses. The interactor ray runs along the entity's world +Z.
 * The trigger checks test both triggers. The start snapshot's inherited scale is the absolute
 * scale divided by the entity's own Scale, and a zero own component keeps the absolute value.
 * Handle outsets grow by half of the growth the capped scale does not yet show. The haptic and
 * clip-effect functions do nothing in this stub.
 */
internal data class Ray(val origin: Vector3, val direction: Vector3)

data class PanelDimensionsPixels(val width: Int, val height: Int)

/** Rendering state a Relayout resize clips; the stand-in renderer has no layer clip. */
internal class RelayoutRenderingResources

object IsdkPanelHandleHaptics {
  fun playHoverHapticFeedback(spatialInterface: SpatialInterface, source: Entity) {}

  fun playSelectHapticFeedback(spatialInterface: SpatialInterface, source: Entity) {}

  fun playReleaseHapticFeedback(spatialInterface: SpatialInterface, source: Entity) {}
}

internal fun divideOrKeep(value: Float, divisor: Float) = if (divisor != 0f) value / divisor else value

/** The interactor's pointing ray: its world position and forward (+Z) direction. */
internal fun getInteractorRay(interactor: Entity): Ray =
    getAbsoluteTransform(interactor).let { Ray(it.t, it.q * Vector3.forward) }

internal fun isControllerInput(entity: Entity) =
    entity.tryGetComponent<Controller>()?.type == ControllerType.CONTROLLER

private val TRIGGERS = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR

internal fun isControllerTriggerPressed(controller: Controller) =
    (controller.buttonState and TRIGGERS) != 0

internal fun isControllerTriggerJustPressed(controller: Controller) =
    isControllerTriggerPressed(controller) && (controller.changedButtons and TRIGGERS) != 0

internal fun captureResizeStartSnapshot(
    entity: Entity,
    panel: PanelSceneObject,
    planeNormal: Vector3,
    startCursorWorldPoint: Vector3,
    applyScale: Boolean,
): ResizeStartSnapshot {
  val scale = absoluteTransformAndScale(entity, applyScale).second
  val own = entity.tryGetComponent<Scale>()?.scale ?: Vector3(1f)
  return ResizeStartSnapshot(
      scale = scale,
      panelDimensionsMeters = entity.tryGetComponent<IsdkPanelDimensions>()?.dimensions ?: Vector2(1f),
      panelDimensionsPixels = panel.display()?.let { PanelDimensionsPixels(it.widthInPx, it.heightInPx) },
      outset = entity.tryGetComponent<IsdkPanelGrabHandle>()?.outset ?: Vector4(),
      planeNormal = planeNormal,
      startCursorWorldPoint = startCursorWorldPoint,
      inheritedScale =
          Vector3(divideOrKeep(scale.x, own.x), divideOrKeep(scale.y, own.y), divideOrKeep(scale.z, own.z)),
  )
}

internal fun captureRelayoutResources(resize: IsdkPanelResize, panel: PanelSceneObject) =
    if (resize.resizeMode == ResizeMode.Relayout) RelayoutRenderingResources() else null

internal fun applyRelayoutClipEffect(res: RelayoutRenderingResources?, scale: Vector3, startScale: Vector3) {}

internal fun resetRelayoutClipEffect(res: RelayoutRenderingResources?) {}

/** Pushes the handles out by the growth that the capped scale does not show yet. */
internal fun applyRelayoutHandleOutset(entity: Entity, start: ResizeStartSnapshot, dimensions: Vector2) {
  val dx = maxOf(0f, dimensions.x - start.panelDimensionsMeters.x * start.scale.x) / 2f
  val dy = maxOf(0f, dimensions.y - start.panelDimensionsMeters.y * start.scale.y) / 2f
  val o = start.outset
  resetRelayoutHandleOutset(entity, Vector4(o.x + dx, o.y + dy, o.z + dx, o.w + dy))
}

internal fun resetRelayoutHandleOutset(entity: Entity, outset: Vector4) {
  val handle = entity.tryGetComponent<IsdkPanelGrabHandle>() ?: return
  if (handle.outset == outset) return
  handle.outset = outset
  entity.setComponent(handle)
}
