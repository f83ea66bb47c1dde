// Stand-in for the Meta Spatial SDK (isdk): the interaction components, in the toolkit
// stand-in's compact component form (companions delegate their attribute tables to Table).
package com.meta.spatial.isdk

import com.meta.spatial.core.Attribute
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.RegisteredAttributeType.BOOLEAN
import com.meta.spatial.core.RegisteredAttributeType.ENUM
import com.meta.spatial.core.RegisteredAttributeType.FLOAT
import com.meta.spatial.core.RegisteredAttributeType.VECTOR2
import com.meta.spatial.core.RegisteredAttributeType.VECTOR4
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector4
import com.meta.spatial.toolkit.Table

class IsdkBoxCollider : ComponentBase() {
  override fun companion() = Companion

  companion object : ComponentCompanion by Table("IsdkBoxCollider") {
    override val createDefaultInstance: () -> ComponentBase = { IsdkBoxCollider() }
  }
}

class IsdkSphereCollider : ComponentBase() {
  override fun companion() = Companion

  companion object : ComponentCompanion by Table("IsdkSphereCollider") {
    override val createDefaultInstance: () -> ComponentBase = { IsdkSphereCollider() }
  }
}

class IsdkGrabFilter : ComponentBase() {
  override fun companion() = Companion

  companion object : ComponentCompanion by Table("IsdkGrabFilter") {
    override val createDefaultInstance: () -> ComponentBase = { IsdkGrabFilter() }
  }
}

class IsdkGrabConstraints : ComponentBase() {
  override fun companion() = Companion

  companion object : ComponentCompanion by Table("IsdkGrabConstraints") {
    override val createDefaultInstance: () -> ComponentBase = { IsdkGrabConstraints() }
  }
}

/** Field of view in degrees of a cylinder panel; 0 for flat panels. */
class IsdkCurvedPanel(fieldOfView: Float = 0f) : ComponentBase() {
  init { initLayout(1) }
  var fieldOfView: Float by Attribute(fieldOfViewId, this, 0, fieldOfView)

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("IsdkCurvedPanel", "fieldOfView" to FLOAT) {
    val fieldOfViewId = SpatialIdRegistry.attribute("IsdkCurvedPanel", "fieldOfView")
    override val createDefaultInstance: () -> ComponentBase = { IsdkCurvedPanel() }
  }
}

/** Makes an entity grabbable by the interaction engine while [enabled]. */
class IsdkGrabbable(enabled: Boolean = true) : ComponentBase() {
  init { initLayout(1) }
  var enabled: Boolean by Attribute(enabledId, this, 0, enabled)

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("IsdkGrabbable", "enabled" to BOOLEAN) {
    val enabledId = SpatialIdRegistry.attribute("IsdkGrabbable", "enabled")
    override val createDefaultInstance: () -> ComponentBase = { IsdkGrabbable() }
  }
}

/** A panel's size in metres and the offset of its centre from the entity's origin. */
class IsdkPanelDimensions(dimensions: Vector2 = Vector2(), localOffset: Vector2 = Vector2()) :
    ComponentBase() {
  init { initLayout(2) }
  var dimensions: Vector2 by Attribute(dimensionsId, this, 0, dimensions)
  var localOffset: Vector2 by Attribute(localOffsetId, this, 1, localOffset)

  override fun companion() = Companion

  companion object :
      ComponentCompanion by Table("IsdkPanelDimensions", "dimensions" to VECTOR2, "localOffset" to VECTOR2) {
    val dimensionsId = SpatialIdRegistry.attribute("IsdkPanelDimensions", "dimensions")
    val localOffsetId = SpatialIdRegistry.attribute("IsdkPanelDimensions", "localOffset")
    override val createDefaultInstance: () -> ComponentBase = { IsdkPanelDimensions() }
  }
}

/**
 * Look of a panel's grab handles: [outset] (left, top, right, bottom) in metres beyond the panel
 * edge, [zOffset], sRGB [color] and the handle [scaleFactor].
 */
class IsdkPanelGrabHandle(
    outset: Vector4 = Vector4(0.01f),
    zOffset: Float = 0f,
    color: Vector4 = Vector4(1f),
    scaleFactor: Vector2 = Vector2(1f),
) : ComponentBase() {
  init { initLayout(4) }
  var outset: Vector4 by Attribute(outsetId, this, 0, outset)
  var zOffset: Float by Attribute(zOffsetId, this, 1, zOffset)
  var color: Vector4 by Attribute(colorId, this, 2, color)
  var scaleFactor: Vector2 by Attribute(scaleFactorId, this, 3, scaleFactor)

  override fun companion() = Companion

  companion object :
      ComponentCompanion by Table(
          "IsdkPanelGrabHandle",
          "outset" to VECTOR4, "zOffset" to FLOAT, "color" to VECTOR4, "scaleFactor" to VECTOR2) {
    val outsetId = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "outset")
    val zOffsetId = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "zOffset")
    val colorId = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "color")
    val scaleFactorId = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "scaleFactor")
    override val createDefaultInstance: () -> ComponentBase = { IsdkPanelGrabHandle() }
  }
}

/**
 * Corner resizing of a panel: [resizeMode], the drag [resizeSensitivity], size bounds in metres,
 * the smoothing decay per second and the corner being dragged ([activeResizeCorner]).
 */
class IsdkPanelResize(
    enabled: Boolean = true,
    resizeMode: ResizeMode = ResizeMode.Simple,
    activeResizeCorner: ResizeCornerState = ResizeCornerState.NONE,
    resizeSensitivity: Float = 1f,
    preserveAspectRatio: Boolean = false,
    minDimensions: Vector2 = Vector2(0.1f),
    maxDimensions: Vector2 = Vector2(10f),
    smoothingDecayCoefficient: Float = 20f,
) : ComponentBase() {
  init { initLayout(8) }
  var enabled: Boolean by Attribute(enabledId, this, 0, enabled)
  var resizeMode by EnumAttribute(resizeModeId, this, 1, ResizeMode::class.java, resizeMode)
  var activeResizeCorner by
      EnumAttribute(activeResizeCornerId, this, 2, ResizeCornerState::class.java, activeResizeCorner)
  var resizeSensitivity: Float by Attribute(resizeSensitivityId, this, 3, resizeSensitivity)
  var preserveAspectRatio: Boolean by Attribute(preserveAspectRatioId, this, 4, preserveAspectRatio)
  var minDimensions: Vector2 by Attribute(minDimensionsId, this, 5, minDimensions)
  var maxDimensions: Vector2 by Attribute(maxDimensionsId, this, 6, maxDimensions)
  var smoothingDecayCoefficient: Float by
      Attribute(smoothingDecayCoefficientId, this, 7, smoothingDecayCoefficient)

  override fun companion() = Companion

  companion object :
      ComponentCompanion by Table(
          "IsdkPanelResize",
          "enabled" to BOOLEAN, "resizeMode" to ENUM, "activeResizeCorner" to ENUM,
          "resizeSensitivity" to FLOAT, "preserveAspectRatio" to BOOLEAN, "minDimensions" to VECTOR2,
          "maxDimensions" to VECTOR2, "smoothingDecayCoefficient" to FLOAT) {
    val enabledId = SpatialIdRegistry.attribute("IsdkPanelResize", "enabled")
    val resizeModeId = SpatialIdRegistry.attribute("IsdkPanelResize", "resizeMode")
    val activeResizeCornerId = SpatialIdRegistry.attribute("IsdkPanelResize", "activeResizeCorner")
    val resizeSensitivityId = SpatialIdRegistry.attribute("IsdkPanelResize", "resizeSensitivity")
    val preserveAspectRatioId = SpatialIdRegistry.attribute("IsdkPanelResize", "preserveAspectRatio")
    val minDimensionsId = SpatialIdRegistry.attribute("IsdkPanelResize", "minDimensions")
    val maxDimensionsId = SpatialIdRegistry.attribute("IsdkPanelResize", "maxDimensions")
    val smoothingDecayCoefficientId = SpatialIdRegistry.attribute("IsdkPanelResize", "smoothingDecayCoefficient")
    override val createDefaultInstance: () -> ComponentBase = { IsdkPanelResize() }
  }
}
