/*
 * Keeps ISDK panel components in step with a panel's shape and finds which entity handles a grab.
 * createIsdkComponents makes sure QUAD and CYLINDER panels have IsdkPanelDimensions, then
 * updateIsdkComponentProperties recomputes size, pivot offset and curved field of view from the
 * shape config and writes back only the components that changed. resolveGrabSolver maps an entity
 * to an IsdkGrabbable holder. Every function requires the EntityContext component manager to be
 * set.
 */
package com.meta.spatial.isdk

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Vector2
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PanelShapeType
import com.meta.spatial.runtime.panel.shapeType
import com.meta.spatial.toolkit.TransformParent
import kotlin.math.PI

// Upper bound on the parent-chain walk in resolveGrabSolver(); guards against cycles in the
// parent hierarchy.
private const val MAX_HIERARCHY_DEPTH = 64

/**
 * This is width / radius in radians, expressed in degrees: width 2, radius 1 gives 2 * 0.5 / π ≈
 * 0.318 of a circle, about 114.6°.
 */
fun cylinderRadiusToFovDegrees(width: Float, radius: Float): Float {
  // Arc angle covered by [width] on a cylinder of [radius], clamped to a full circle.
  return (width * 0.5f / (radius * PI.toFloat())).coerceIn(0f, 1f) * 360f
}

fun PanelSceneObject.updateIsdkComponentProperties(entity: Entity) {
  val componentManager = requireNotNull(EntityContext.getComponentManager())
  val panelDimensionsTypeId = componentManager.typeID(IsdkPanelDimensions::class)
  // If the entity has no IsdkPanelDimensions, the function returns here and changes nothing.
  val panelDimensions =
      entity.tryReadIntoComponent(
          entity.dataModel.getOrCreatePool(IsdkPanelDimensions::class).borrow(entity.id),
          panelDimensionsTypeId)
          as? IsdkPanelDimensions
      ?: return

  val curvedPanelTypeId = componentManager.typeID(IsdkCurvedPanel::class)
  // When the entity has no IsdkCurvedPanel, a fresh one with field of view 0 is used, so it is
  // written at the end only if the computed field of view is non-zero.
  val curvedPanel =
      entity.tryReadIntoComponent(
          entity.dataModel.getOrCreatePool(IsdkCurvedPanel::class).borrow(entity.id),
          curvedPanelTypeId) as? IsdkCurvedPanel
          ?: IsdkCurvedPanel(0f)

  val oldDimensions = panelDimensions.dimensions
  val oldLocalOffset = panelDimensions.localOffset
  val oldFieldOfView = curvedPanel.fieldOfView

  var newDimensions = oldDimensions
  var newLocalOffset = oldLocalOffset
  var newFieldOfView = oldFieldOfView
  val config = panelShapeConfig()
  when (shapeType) {
    PanelShapeType.QUAD -> {
      newFieldOfView = 0f
      if (config != null) {
        val newWidthMeters = config.width
        val newHeightMeters = config.height
        newDimensions = Vector2(newWidthMeters, newHeightMeters)
        // Pivot fractions are centred on 0.5: a pivot of 0.5 gives offset 0, while a width pivot
        // of 0 on a panel 2 wide gives (0 - 0.5) * 2 = -1.
        newLocalOffset =
            Vector2(
                (config.pivotOffsetWidth - 0.5f) * newWidthMeters,
                (config.pivotOffsetHeight - 0.5f) * newHeightMeters)
      } else {
        Log.w(
            "ISDK",
            "Panel has no shape config despite type set to QUAD, skipping dimension update for entity $entity")
      }
    }

    PanelShapeType.CYLINDER -> {
      // Cylinders keep their current pivot offset; only size and field of view are recomputed.
      newLocalOffset = oldLocalOffset
      var radius = 0f
      if (config != null) {
        val width = config.width
        val height = config.height
        if (width <= 0f || height <= 0f) {
          Log.w(
              "ISDK",
              "invalid cylinder height and width; both must be greater than zero: width=$width height=$height")
          return
        }
        newDimensions = Vector2(width, height)
        radius = config.radiusForCylinderOrSphere
      } else {
        Log.w(
            "ISDK",
            "Panel has no shape config despite type set to CYLINDER, skipping dimension update for entity $entity")
      }
      // Without a config, the radius stays 0 and the old width is kept, so any positive width
      // divides by zero and caps the field of view at 360°.
      newFieldOfView = cylinderRadiusToFovDegrees(newDimensions.x, radius)
    }

    else -> {
      // Other shape types clear the size and field of view but keep the pivot offset.
      newDimensions = Vector2(0f, 0f)
      newFieldOfView = 0f
    }
  }
  // Size and offset are written together, and only when one of them changed.
  if (newDimensions.x != oldDimensions.x ||
      newDimensions.y != oldDimensions.y ||
      newLocalOffset.x != oldLocalOffset.x ||
      newLocalOffset.y != oldLocalOffset.y) {
    panelDimensions.dimensions = newDimensions
    panelDimensions.localOffset = newLocalOffset
    entity.setComponent(panelDimensions)
  }
  if (newFieldOfView == oldFieldOfView) {
    return
  }
  curvedPanel.fieldOfView = newFieldOfView
  entity.setComponent(curvedPanel)
}

/**
 * Adds a default IsdkPanelDimensions first, because the update returns early without one; other
 * shape types get none.
 */
fun PanelSceneObject.createIsdkComponents(entity: Entity) {
  val componentManager = requireNotNull(EntityContext.getComponentManager())
  val panelDimensionsTypeId = componentManager.typeID(IsdkPanelDimensions::class)
  val shouldCreateSizing =
      !entity.dataModel.hasKey(entity.id, panelDimensionsTypeId) &&
          (shapeType == PanelShapeType.QUAD || shapeType == PanelShapeType.CYLINDER)
  if (shouldCreateSizing) {
    entity.setComponent(IsdkPanelDimensions())
  }
  updateIsdkComponentProperties(entity)
}

/**
 * Returns the entity itself if it is grabbable, otherwise it needs an IsdkGrabProxy; a proxy
 * naming a target is only checked for IsdkGrabbable, with no parent search.
 */
fun resolveGrabSolver(entity: Entity): Entity? {
  val componentManager = requireNotNull(EntityContext.getComponentManager())
  val grabbableTypeId = componentManager.typeID(IsdkGrabbable::class)
  if (entity.dataModel.hasKey(entity.id, grabbableTypeId)) {
    return entity
  }

  val grabProxyTypeId = componentManager.typeID(IsdkGrabProxy::class)
  val grabProxy =
      entity.tryReadIntoComponent(
          entity.dataModel.getOrCreatePool(IsdkGrabProxy::class).borrow(entity.id), grabProxyTypeId)
          as? IsdkGrabProxy
  if (grabProxy == null) {
    return null
  }

  if (grabProxy.grabbable != Entity.nullEntity()) {
    val grabSolver = grabProxy.grabbable
    return if (grabSolver.dataModel.hasKey(grabSolver.id, grabbableTypeId)) {
      grabSolver
    } else {
      null
    }
  }

  var current = entity
  // Follows at most 64 TransformParent links to the nearest grabbable ancestor; a missing link, a
  // null parent or the null entity ends the search with null.
  repeat(MAX_HIERARCHY_DEPTH) {
    val transformParentTypeId = componentManager.typeID(TransformParent::class)
    val transformParent =
        current.tryReadIntoComponent(
            current.dataModel.getOrCreatePool(TransformParent::class).borrow(current.id),
            transformParentTypeId) as? TransformParent
    if (transformParent == null) {
      return null
    }

    val parent = transformParent.entity
    if (parent == null) {
      return null
    }
    current = parent
    if (current == Entity.nullEntity()) {
      return null
    }

    if (current.dataModel.hasKey(current.id, grabbableTypeId)) {
      return current
    }
  }
  return null
}
