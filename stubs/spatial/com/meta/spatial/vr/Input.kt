// Stand-in for the Meta Spatial SDK: VR input and locomotion.
package com.meta.spatial.vr

import android.content.Context
import android.os.SystemClock
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.Device
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Microgestures
import com.meta.spatial.toolkit.PlayerBodyAttachmentSystem
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform

enum class VrInputSystemType {
  INTERACTION_SDK,
  SIMPLE_CONTROLLER,
}

/** Which controller's thumbstick snap-turns the player. */
enum class LocomotionControls {
  Left,
  Right,
}

/** Aims at the floor (y = 0) along the hand's forward ray and moves the viewer there. */
class LocomotionTeleporter : LocomotionTeleportHandler {
  /**
   * This stub only intersects the forward ray with the floor plane y = 0, capped at 5 m, and
   * ignores showArcAndCursor; the SDK's teleporter also draws a targeting arc and cursor.
   */
  override fun updateTarget(scene: Scene, pose: Transform, showArcAndCursor: Boolean): HitInfo {
    val p = pose.transform
    val dir = p.q * Vector3.forward
    val distance = if (dir.y < -0.01f) (-p.t.y / dir.y).coerceAtMost(MAX_DISTANCE) else MAX_DISTANCE
    return HitInfo(Vector3(p.t.x + dir.x * distance, 0f, p.t.z + dir.z * distance))
  }

  override fun teleport(scene: Scene, target: HitInfo) {
    val viewer = scene.getViewerPose().t
    val origin = scene.getViewOrigin()
    scene.setViewOrigin(origin.x + target.point.x - viewer.x, origin.y, origin.z + target.point.z - viewer.z)
  }

  /**
   * Empty in this stub because it draws no visuals; the SDK's teleporter hides its arc and cursor
   * here.
   */
  override fun hideVisuals() {}

  private companion object {
    const val MAX_DISTANCE = 5f
  }
}

/** Snap-turns the player 45 degrees on a push of the chosen thumbstick left or right, while enabled. */
class LocomotionSystem(
    val controls: LocomotionControls = LocomotionControls.Right,
    val shouldConsumeLeftRightInput: Boolean = true,
) : SystemBase() {
  private var enabled = true
  private var teleporter: LocomotionTeleportHandler = LocomotionTeleporter()

  fun enableLocomotion(enabled: Boolean) {
    this.enabled = enabled
  }

  fun setTeleporter(teleporter: LocomotionTeleportHandler) {
    this.teleporter = teleporter
  }

  /**
   * This stub only snap-turns: the teleporter set through setTeleporter is never called and
   * shouldConsumeLeftRightInput is ignored, while the SDK's system also teleports with the
   * thumbstick.
   */
  override fun execute() {
    if (!enabled) return
    val (left, right) =
        if (controls == LocomotionControls.Right) ButtonBits.ButtonThumbRL to ButtonBits.ButtonThumbRR
        else ButtonBits.ButtonThumbLL to ButtonBits.ButtonThumbLR
    for (entity in Query.where { has(Controller.id) }.eval()) {
      val c = entity.getComponent<Controller>()
      val pressed = c.buttonState and c.changedButtons
      if (pressed and left != 0) scene.updateViewOrigin(0f, -SNAP_DEGREES)
      if (pressed and right != 0) scene.updateViewOrigin(0f, SNAP_DEGREES)
    }
  }

  private companion object {
    const val SNAP_DEGREES = 45f
  }
}

/** What the ISDK input path is fed with: the locomotion system and the feature. */
class ControllerInputHandler(val locomotionSystem: LocomotionSystem, val feature: VRFeature)

/**
 * Reads the [Device] each frame: writes the hand entities' [Controller], [Transform] and, for
 * tracked hands, [Microgestures]; then hands the input of each controller to the listeners of the
 * visible panel its ray is on (stopInput when the ray leaves it).
 */
class InputSystem(locomotionSystem: LocomotionSystem, ctx: Context) : SystemBase() {
  private class Side(val input: Device.Input, val hand: Device.Hand) {
    var buttons = 0
    var gestures = 0
    var downTime = 0L
    var target: SceneObject? = null
  }

  private val sides = listOf(Side(Device.left, Device.leftHand), Side(Device.right, Device.rightHand))

  override fun execute() {
    val body = systemManager.findSystem<PlayerBodyAttachmentSystem>().localBody()
    val objects = systemManager.findSystem<SceneObjectSystem>()
    val origin = Pose(scene.getViewOrigin(), Quaternion(0f, scene.getViewSceneRotation(), 0f))
    for ((side, entity) in sides.zip(listOf(body.leftHand, body.rightHand))) {
      val input = side.input
      val buttons = if (input.active) input.buttons else 0
      val changed = buttons xor side.buttons
      if ((changed and buttons) != 0) side.downTime = SystemClock.uptimeMillis()
      side.buttons = buttons
      val controller = entity.tryGetComponent<Controller>() ?: Controller()
      controller.buttonState = buttons
      controller.changedButtons = changed
      controller.isActive = input.active || side.hand.tracked
      controller.type = if (side.hand.tracked) ControllerType.HAND else ControllerType.CONTROLLER
      entity.setComponent(controller)
      entity.setComponent(Transform(origin * if (side.hand.tracked) side.hand.pose else input.pose))
      updateHand(side, entity)
      val target =
          input.aim?.let { objects.getSceneObject(it)?.getNow(null) }?.takeIf { input.active && it.visible && !it.destroyed }
      side.target?.takeIf { it !== target }?.let { old -> old.listeners.values.toList().forEach { it.stopInput(old, entity, side.downTime) } }
      side.target = target
      target?.listeners?.values?.toList()?.forEach {
        it.onInput(target, HitInfo(target.pose.t, input.uv), entity, changed, buttons, side.downTime)
      }
    }
  }

  private fun updateHand(side: Side, entity: Entity) {
    val hand = side.hand
    if (hand.tracked) {
      entity.setComponent(Microgestures(hand.gestures, hand.gestures xor side.gestures, hand.fist))
      side.gestures = hand.gestures
    } else if (entity.hasComponent<Microgestures>()) {
      entity.removeComponent<Microgestures>()
      side.gestures = 0
    }
  }
}
