// Stand-in for the Meta Spatial SDK (isdk): the interaction components, in the pattern of
// IsdkGrabProxy. Attribute slots follow keyToIndex; enums are stored as INT like Hittable's.
package com.meta.spatial.isdk

import com.meta.spatial.core.Attribute
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector4

class IsdkBoxCollider : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  override fun typeID() = id

  override fun companion() = Companion

  override fun companionUnsafe() = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("IsdkBoxCollider")
    override val createDefaultInstance: () -> IsdkBoxCollider = { IsdkBoxCollider() }

    override fun attributeNames() = emptyArray<String>()

    override fun attributeTypeCounts() = intArrayOf(0, 0, 0, 0)

    override fun attributeKeys() = IntArray(0)

    override fun attributeTypes() = IntArray(0)

    override fun attributeMetaData() = emptyMap<Int, Pair<RegisteredAttributeType, String>>()

    override fun enumClassesMap() = emptyMap<Int, Class<out Enum<*>>>()

    override fun attributeCount() = 0
  }
}

class IsdkSphereCollider : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  override fun typeID() = id

  override fun companion() = Companion

  override fun companionUnsafe() = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("IsdkSphereCollider")
    override val createDefaultInstance: () -> IsdkSphereCollider = { IsdkSphereCollider() }

    override fun attributeNames() = emptyArray<String>()

    override fun attributeTypeCounts() = intArrayOf(0, 0, 0, 0)

    override fun attributeKeys() = IntArray(0)

    override fun attributeTypes() = IntArray(0)

    override fun attributeMetaData() = emptyMap<Int, Pair<RegisteredAttributeType, String>>()

    override fun enumClassesMap() = emptyMap<Int, Class<out Enum<*>>>()

    override fun attributeCount() = 0
  }
}

class IsdkGrabFilter : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  override fun typeID() = id

  override fun companion() = Companion

  override fun companionUnsafe() = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("IsdkGrabFilter")
    override val createDefaultInstance: () -> IsdkGrabFilter = { IsdkGrabFilter() }

    override fun attributeNames() = emptyArray<String>()

    override fun attributeTypeCounts() = intArrayOf(0, 0, 0, 0)

    override fun attributeKeys() = IntArray(0)

    override fun attributeTypes() = IntArray(0)

    override fun attributeMetaData() = emptyMap<Int, Pair<RegisteredAttributeType, String>>()

    override fun enumClassesMap() = emptyMap<Int, Class<out Enum<*>>>()

    override fun attributeCount() = 0
  }
}

class IsdkGrabConstraints : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  override fun typeID() = id

  override fun companion() = Companion

  override fun companionUnsafe() = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("IsdkGrabConstraints")
    override val createDefaultInstance: () -> IsdkGrabConstraints = { IsdkGrabConstraints() }

    override fun attributeNames() = emptyArray<String>()

    override fun attributeTypeCounts() = intArrayOf(0, 0, 0, 0)

    override fun attributeKeys() = IntArray(0)

    override fun attributeTypes() = IntArray(0)

    override fun attributeMetaData() = emptyMap<Int, Pair<RegisteredAttributeType, String>>()

    override fun enumClassesMap() = emptyMap<Int, Class<out Enum<*>>>()

    override fun attributeCount() = 0
  }
}

/** Field of view in degrees of a cylinder panel; 0 for flat panels. */
class IsdkCurvedPanel(fieldOfView: Float = 0f) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    initLayout(1)
  }

  var fieldOfView: Float by Attribute(fieldOfViewId, this, 0, fieldOfView)

  override fun typeID() = id

  override fun companion() = Companion

  override fun companionUnsafe() = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("IsdkCurvedPanel")
    override val createDefaultInstance: () -> IsdkCurvedPanel = { IsdkCurvedPanel() }
    val fieldOfViewId: Int = SpatialIdRegistry.attribute("IsdkCurvedPanel", "fieldOfView")
    val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 0)
    val attributeKeys_: IntArray = intArrayOf(fieldOfViewId)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.FLOAT.ordinal)
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("fieldOfView" to fieldOfViewId)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(fieldOfViewId to Pair(RegisteredAttributeType.FLOAT, "fieldOfView"))
    val attributeNames_: Array<String> = arrayOf("fieldOfView")

    override fun attributeNames() = attributeNames_

    override fun keyToIndex(key: Int) = if (key == fieldOfViewId) 0 else -1

    override fun attributeTypeCounts() = attributeTypeCounts_

    override fun attributeKeys() = attributeKeys_

    override fun attributeTypes() = attributeTypes_

    override fun attributeMetaData() = attrMetaData_

    override fun enumClassesMap() = emptyMap<Int, Class<out Enum<*>>>()

    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]

    override fun attributeCount() = 1
  }
}

/** Makes an entity grabbable by the interaction engine while [enabled]. */
class IsdkGrabbable(enabled: Boolean = true) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    initLayout(1)
  }

  var enabled: Boolean by Attribute(enabledId, this, 0, enabled)

  override fun typeID() = id

  override fun companion() = Companion

  override fun companionUnsafe() = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("IsdkGrabbable")
    override val createDefaultInstance: () -> IsdkGrabbable = { IsdkGrabbable() }
    val enabledId: Int = SpatialIdRegistry.attribute("IsdkGrabbable", "enabled")
    val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 0)
    val attributeKeys_: IntArray = intArrayOf(enabledId)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.BOOLEAN.ordinal)
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("enabled" to enabledId)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(enabledId to Pair(RegisteredAttributeType.BOOLEAN, "enabled"))
    val attributeNames_: Array<String> = arrayOf("enabled")

    override fun attributeNames() = attributeNames_

    override fun keyToIndex(key: Int) = if (key == enabledId) 0 else -1

    override fun attributeTypeCounts() = attributeTypeCounts_

    override fun attributeKeys() = attributeKeys_

    override fun attributeTypes() = attributeTypes_

    override fun attributeMetaData() = attrMetaData_

    override fun enumClassesMap() = emptyMap<Int, Class<out Enum<*>>>()

    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]

    override fun attributeCount() = 1
  }
}

/** A panel's size in metres and the offset of its centre from the entity's origin. */
class IsdkPanelDimensions(dimensions: Vector2 = Vector2(), localOffset: Vector2 = Vector2()) :
    ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    initLayout(2)
  }

  var dimensions: Vector2 by Attribute(dimensionsId, this, 0, dimensions)
  var localOffset: Vector2 by Attribute(localOffsetId, this, 1, localOffset)

  override fun typeID() = id

  override fun companion() = Companion

  override fun companionUnsafe() = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("IsdkPanelDimensions")
    override val createDefaultInstance: () -> IsdkPanelDimensions = { IsdkPanelDimensions() }
    val dimensionsId: Int = SpatialIdRegistry.attribute("IsdkPanelDimensions", "dimensions")
    val localOffsetId: Int = SpatialIdRegistry.attribute("IsdkPanelDimensions", "localOffset")
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 2, 0)
    val attributeKeys_: IntArray = intArrayOf(dimensionsId, localOffsetId)
    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.VECTOR2.ordinal, AttributePrimitive.VECTOR2.ordinal)
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("dimensions" to dimensionsId, "localOffset" to localOffsetId)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            dimensionsId to Pair(RegisteredAttributeType.VECTOR2, "dimensions"),
            localOffsetId to Pair(RegisteredAttributeType.VECTOR2, "localOffset"),
        )
    val attributeNames_: Array<String> = arrayOf("dimensions", "localOffset")

    override fun attributeNames() = attributeNames_

    override fun keyToIndex(key: Int) = attributeKeys_.indexOf(key)

    override fun attributeTypeCounts() = attributeTypeCounts_

    override fun attributeKeys() = attributeKeys_

    override fun attributeTypes() = attributeTypes_

    override fun attributeMetaData() = attrMetaData_

    override fun enumClassesMap() = emptyMap<Int, Class<out Enum<*>>>()

    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]

    override fun attributeCount() = 2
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
  override var cachable: Boolean = CB_EnableCaching

  init {
    initLayout(4)
  }

  var outset: Vector4 by Attribute(outsetId, this, 0, outset)
  var zOffset: Float by Attribute(zOffsetId, this, 1, zOffset)
  var color: Vector4 by Attribute(colorId, this, 2, color)
  var scaleFactor: Vector2 by Attribute(scaleFactorId, this, 3, scaleFactor)

  override fun typeID() = id

  override fun companion() = Companion

  override fun companionUnsafe() = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("IsdkPanelGrabHandle")
    override val createDefaultInstance: () -> IsdkPanelGrabHandle = { IsdkPanelGrabHandle() }
    val outsetId: Int = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "outset")
    val zOffsetId: Int = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "zOffset")
    val colorId: Int = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "color")
    val scaleFactorId: Int = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "scaleFactor")
    val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 3, 0)
    val attributeKeys_: IntArray = intArrayOf(outsetId, zOffsetId, colorId, scaleFactorId)
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.VECTOR2.ordinal,
        )
    val attributeNames_: Array<String> = arrayOf("outset", "zOffset", "color", "scaleFactor")
    val keyStringToKeyIntMap_: Map<String, Int> = attributeNames_.zip(attributeKeys_.asList()).toMap()
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            outsetId to Pair(RegisteredAttributeType.VECTOR4, "outset"),
            zOffsetId to Pair(RegisteredAttributeType.FLOAT, "zOffset"),
            colorId to Pair(RegisteredAttributeType.VECTOR4, "color"),
            scaleFactorId to Pair(RegisteredAttributeType.VECTOR2, "scaleFactor"),
        )

    override fun attributeNames() = attributeNames_

    override fun keyToIndex(key: Int) = attributeKeys_.indexOf(key)

    override fun attributeTypeCounts() = attributeTypeCounts_

    override fun attributeKeys() = attributeKeys_

    override fun attributeTypes() = attributeTypes_

    override fun attributeMetaData() = attrMetaData_

    override fun enumClassesMap() = emptyMap<Int, Class<out Enum<*>>>()

    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]

    override fun attributeCount() = 4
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
  override var cachable: Boolean = CB_EnableCaching

  init {
    initLayout(8)
  }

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

  override fun typeID() = id

  override fun companion() = Companion

  override fun companionUnsafe() = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("IsdkPanelResize")
    override val createDefaultInstance: () -> IsdkPanelResize = { IsdkPanelResize() }
    val enabledId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "enabled")
    val resizeModeId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "resizeMode")
    val activeResizeCornerId: Int =
        SpatialIdRegistry.attribute("IsdkPanelResize", "activeResizeCorner")
    val resizeSensitivityId: Int =
        SpatialIdRegistry.attribute("IsdkPanelResize", "resizeSensitivity")
    val preserveAspectRatioId: Int =
        SpatialIdRegistry.attribute("IsdkPanelResize", "preserveAspectRatio")
    val minDimensionsId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "minDimensions")
    val maxDimensionsId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "maxDimensions")
    val smoothingDecayCoefficientId: Int =
        SpatialIdRegistry.attribute("IsdkPanelResize", "smoothingDecayCoefficient")
    val attributeTypeCounts_: IntArray = intArrayOf(6, 0, 2, 0)
    val attributeKeys_: IntArray =
        intArrayOf(
            enabledId,
            resizeModeId,
            activeResizeCornerId,
            resizeSensitivityId,
            preserveAspectRatioId,
            minDimensionsId,
            maxDimensionsId,
            smoothingDecayCoefficientId,
        )
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            enabledId to Pair(RegisteredAttributeType.BOOLEAN, "enabled"),
            resizeModeId to Pair(RegisteredAttributeType.INT, "resizeMode"),
            activeResizeCornerId to Pair(RegisteredAttributeType.INT, "activeResizeCorner"),
            resizeSensitivityId to Pair(RegisteredAttributeType.FLOAT, "resizeSensitivity"),
            preserveAspectRatioId to Pair(RegisteredAttributeType.BOOLEAN, "preserveAspectRatio"),
            minDimensionsId to Pair(RegisteredAttributeType.VECTOR2, "minDimensions"),
            maxDimensionsId to Pair(RegisteredAttributeType.VECTOR2, "maxDimensions"),
            smoothingDecayCoefficientId to
                Pair(RegisteredAttributeType.FLOAT, "smoothingDecayCoefficient"),
        )
    val attributeTypes_: IntArray =
        attributeKeys_
            .map { AttributePrimitive.valueOf(attrMetaData_.getValue(it).first.name).ordinal }
            .toIntArray()
    val attributeNames_: Array<String> =
        attributeKeys_.map { attrMetaData_.getValue(it).second }.toTypedArray()
    val keyStringToKeyIntMap_: Map<String, Int> = attributeNames_.zip(attributeKeys_.asList()).toMap()
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(
            resizeModeId to ResizeMode::class.java,
            activeResizeCornerId to ResizeCornerState::class.java,
        )

    override fun attributeNames() = attributeNames_

    override fun keyToIndex(key: Int) = attributeKeys_.indexOf(key)

    override fun attributeTypeCounts() = attributeTypeCounts_

    override fun attributeKeys() = attributeKeys_

    override fun attributeTypes() = attributeTypes_

    override fun attributeMetaData() = attrMetaData_

    override fun enumClassesMap() = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]

    override fun attributeCount() = 8
  }
}
