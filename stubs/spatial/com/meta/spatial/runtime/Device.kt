// Stand-in for the Meta Spatial SDK: the headset device, driven by runs and tests as a person would.
package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

/**
 * The headset: head pose and the controllers and hands in tracking space (the view origin's frame).
 * InputSystem reads it every frame; Scene reads the head from it.
 */
object Device {
  /** A controller: held buttons ([ButtonBits]) and the panel entity its ray is on, at [uv]. */
  class Input(x: Float) {
    var pose = Pose(Vector3(x, 1.2f, 0.3f))
    var buttons = 0
    var active = true
    var aim: Entity? = null
    var uv = Vector2(0.5f, 0.5f)

    /** Puts the ray on [panel] at (u, v), or off every panel with null. */
    fun aim(panel: Entity?, u: Float = 0.5f, v: Float = 0.5f) {
      aim = panel
      uv = Vector2(u, v)
    }
  }

  /** A tracked hand: its current microgestures ([MicrogestureBits]) and whether it makes a fist. */
  class Hand(x: Float) {
    var tracked = false
    var pose = Pose(Vector3(x, 1.2f, 0.3f))
    var gestures = 0
    var fist = false
  }

  var head = Pose(Vector3(0f, 1.6f, 0f))
  val left = Input(-0.2f)
  val right = Input(0.2f)
  val leftHand = Hand(-0.2f)
  val rightHand = Hand(0.2f)
  var passthroughAvailable = true

  /** Back to a person standing still with nothing pressed. */
  fun reset() {
    head = Pose(Vector3(0f, 1.6f, 0f))
    listOf(left, right).forEach { it.buttons = 0; it.active = true; it.aim(null) }
    listOf(leftHand, rightHand).forEach { it.tracked = false; it.gestures = 0; it.fist = false }
    passthroughAvailable = true
  }
}
