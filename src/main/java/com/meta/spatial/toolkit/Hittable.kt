/*
 * Defines an entity component holding a single enum attribute that selects a MeshCollision mode,
 * defaulting to LineTest. The instance stores the value through an enum attribute delegate bound
 * to slot 0. The companion publishes the metadata describing that one attribute: its registered
 * ID, slot index, type counts, key list, INT primitive type, enum class and name lookup. All these
 * tables describe the same single attribute, so they must stay in the same order and size.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class Hittable(hittable: MeshCollision = MeshCollision.LineTest) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Reserves storage for one attribute, matching attributeCount() and the slot 0 used by the
   * delegate below.
   */
  init {
    initLayout(1)
  }

  /**
   * The constructor argument becomes the initial value written to slot 0 under hittableId.
   */
  var hittable by
      EnumAttribute(hittableId, this, 0, MeshCollision::class.java, hittable)

  override fun typeID() = id

  override fun companion() = Companion

  override fun companionUnsafe() = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("Hittable")

    override val createDefaultInstance: () -> Hittable = { Hittable() }

    val hittableId: Int = SpatialIdRegistry.attribute("Hittable", "hittable", "R.id.mesh_hittable")

    val hittableData: EnumAttributeData =
        EnumAttributeData(
            hittableId,
        )

    override fun attributeNames(): Array<String> = attributeNames_

    override fun keyToIndex(key: Int): Int {
      // Only hittableId resolves, to slot 0; any other key gives -1.
      when (key) {
        hittableId -> return 0
        else -> return -1
      }
    }

    /**
     * Puts the single attribute in the first of four type buckets, which matches the INT primitive
     * declared in attributeTypes_.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 0)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    val attributeKeys_: IntArray = intArrayOf(hittableId)

    override fun attributeKeys(): IntArray = attributeKeys_

    /**
     * The enum is stored as its INT primitive, and enumClassesMap_ tells readers which enum class
     * the value maps back to.
     */
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal)

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData() = attrMetaData_

    override fun enumClassesMap() = enumClassesMap_

    /**
     * An unknown name such as "foo" is not in the map, so the lookup returns null.
     */
    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]

    override fun attributeCount(): Int = 1

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf(hittableId to MeshCollision::class.java)

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("hittable" to hittableId)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf<Int, Pair<RegisteredAttributeType, String>>(hittableId to Pair<RegisteredAttributeType, String>(RegisteredAttributeType.INT, "hittable"))

    val attributeNames_: Array<String> = arrayOf(
        "hittable",
    )
  }
}
