/*
 * Each frame, moves every entity with Followable and Transform toward a point offset from its
 * target and rotates it to face the target. execute skips followers that are inactive, target the
 * null entity, or whose target has no Transform; updatePosition works in absolute poses and writes
 * back a local Transform.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

import kotlin.math.min
import kotlin.math.pow

/**
 * A system that handles entity following behavior based on the provided [Followable] component
 * parameters.
 */
public class FollowableSystem : SystemBase() {
  private var lastTime = System.currentTimeMillis()

  override fun execute() {
    val now = System.currentTimeMillis()
    // Seconds since the previous execute, capped so a long stall counts as at most a 0.1 s step;
    // e.g. 500 ms gives 0.1.
    val dt = min((now - lastTime) / 1000f, 0.1f)
    val applyScale = scaleHierarchyApplied() // evaluated once for all followers
    for (entity in Query.where { has(Followable.id, Transform.id) }.eval()) {
      val followableComp = entity.getComponent<Followable>()
      if (!followableComp.active) {
        followableComp.recycle()
        continue
      }
      if (followableComp.target == Entity.nullEntity()) {
        followableComp.recycle()
        continue
      }
      if (!followableComp.target.dataModel.hasKey(
          followableComp.target.id,
          requireNotNull(EntityContext.getComponentManager()).typeID(Transform::class))) {
        followableComp.recycle()
        continue
      }
      updatePosition(entity, followableComp, dt, applyScale)
    }
    lastTime = now
  }

  private fun updatePosition(followable: Entity, followableComp: Followable, dt: Float, applyScale: Boolean) {
    val hostAbs = absoluteTransformAndScale(followable, applyScale).first
    val targetAbs = absoluteTransformAndScale(followableComp.target, applyScale).first
    val targetPosition = targetAbs.t
    val myPosition = hostAbs.t
    val direction = (targetPosition - myPosition).normalize()
    val rotation =
        when (followableComp.type) {
          FollowableType.FACE -> {
            val lookAt = Quaternion.lookRotation(direction)
            lookAt * followableComp.offset.q.normalize()
          }
          FollowableType.PIVOT_Y -> {
            val lookAt = Quaternion.lookRotationAroundY(direction)
            lookAt * followableComp.offset.q.normalize()
          }
        }
    // Rotating the offset by the target's orientation keeps it fixed relative to the way the
    // target faces.
    val rotatedOffset = targetAbs.q * followableComp.offset.t
    val correctedPosition =
        targetAbs.t + clampYAngle(rotatedOffset, followableComp.minAngle, followableComp.maxAngle)
    val distance = hostAbs.t.distanceTo(correctedPosition)
    // Outside tolerance, the goal is pulled back from correctedPosition toward the host by
    // tolerance, stopping on the tolerance boundary; e.g. distance 3 and tolerance 1 put it 1 unit
    // short of correctedPosition.
    val updatedT =
        if (distance > followableComp.tolerance) {
          correctedPosition +
              (correctedPosition - hostAbs.t).neg() * (followableComp.tolerance / distance)
        } else {
          hostAbs.t
        }
    val finalPose = Pose(updatedT, rotation)
    val fraction = smoothOver(dt, 0.15f) * followableComp.speed
    hostAbs.lerp(finalPose, fraction).let { pose ->
      followable.setComponent(Transform(getLocalPoseForAbsoluteTransform(followable, pose, applyScale)))
    }
    followableComp.recycle()
  }

  /**
   * Blend factor normalized to 60 Hz: dt = 1/60 gives 0.15 and dt = 2/60 gives 1 - 0.85^2 =
   * 0.2775, so convergence over time does not depend on frame rate.
   */
  private fun smoothOver(dt: Float, convergenceFraction: Float): Float {

    // dt/0.016666668f assumes 60 updates per second
    return 1f - (1f - convergenceFraction).pow(dt / 0.016666668f)
  }
}
