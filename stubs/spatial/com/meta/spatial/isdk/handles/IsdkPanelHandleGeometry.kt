// Stand-in for the Meta Spatial SDK (isdk): placement and meshes of a panel's handle segments.
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.HandleSegmentType
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh

object IsdkPanelHandleGeometry {
  /** Handle thickness in metres at scale factor 1. */
  private const val THICKNESS = 0.02f

  data class SegmentGeometry(val size: Vector2, val offset: Vector3)

  /**
   * Panel-local size and offset of each segment: edges run along the panel's outset border,
   * corners sit on its corners.
   */
  fun calculateGeometryForSegments(
      types: Set<HandleSegmentType>,
      config: PanelConfig,
  ): Map<HandleSegmentType, SegmentGeometry> {
    val s = config.renderedScale
    val w = config.dimensions.x * s.x / 2f
    val h = config.dimensions.y * s.y / 2f
    val cx = config.localOffset.x * s.x
    val cy = config.localOffset.y * s.y
    val l = cx - w - config.outset.x
    val r = cx + w + config.outset.z
    val t = cy + h + config.outset.y
    val b = cy - h - config.outset.w
    return types.associateWith {
      val n = it.name
      val x = if ("LEFT" in n) l else if ("RIGHT" in n) r else (l + r) / 2f
      val y = if ("TOP" in n) t else if ("BOTTOM" in n) b else (t + b) / 2f
      SegmentGeometry(
          Vector2(
              if (it.isHorizontalEdge) r - l else THICKNESS * config.scaleFactor.x,
              if (it.isGrabEdge && !it.isHorizontalEdge) t - b else THICKNESS * config.scaleFactor.y),
          Vector3(x, y, config.zOffset))
    }
  }
}

/** Unit quads with the handle materials; the segments scale them to size. */
object IsdkPanelHandleMeshCreator {
  fun createGrabbableEdgeMesh() = quad("grab_handle", "colorFactor", "cursorState", "highlightParams", "fadeParams")

  fun createGrabbableCornerMesh() = quad("grab_handle", "colorFactor", "cursorState", "highlightParams")

  fun createResizeCornerMesh() = quad("resize_corner", "color", "thickness")

  private fun quad(shader: String, vararg attributes: String): SceneMesh =
      SceneMesh.singleSidedQuad(
          0.5f,
          0.5f,
          SceneMaterial.custom(
              "data/shaders/isdk/$shader",
              attributes.map { SceneMaterialAttribute(it, SceneMaterialDataType.Vector4) }.toTypedArray()))
}
