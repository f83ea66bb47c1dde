/*
 * Holds the panel's scale, sizes, outset, plane normal and cursor point captured when a resize
 * starts. toOwnScale separates the inherited scale from a rendered scale.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

internal data class ResizeStartSnapshot(
    val scale: Vector3,
    val panelDimensionsMeters: Vector2,
    val panelDimensionsPixels: PanelDimensionsPixels?,
    val outset: Vector4,
    val planeNormal: Vector3,
    val startCursorWorldPoint: Vector3,
    val inheritedScale: Vector3 = Vector3(1f, 1f, 1f),
) {
  /**
   * Works per axis, pairing each rendered component only with its matching inheritedScale
   * component through divideOrKeep.
   */
  fun toOwnScale(renderedScale: Vector3): Vector3 =
      Vector3(
          divideOrKeep(renderedScale.x, inheritedScale.x),
          divideOrKeep(renderedScale.y, inheritedScale.y),
          divideOrKeep(renderedScale.z, inheritedScale.z),
      )
}
