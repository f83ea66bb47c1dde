/*
 * Interface for teleport locomotion, in which updateTarget yields a HitInfo that teleport can then
 * take as its target.
 */
package com.meta.spatial.vr

import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.Transform

interface LocomotionTeleportHandler {
  /**
   * The showArcAndCursor flag is passed through, so one call both aims and decides visibility.
   */
  fun updateTarget(scene: Scene, pose: Transform, showArcAndCursor: Boolean): HitInfo
  fun teleport(scene: Scene, target: HitInfo)
  fun hideVisuals()
}
