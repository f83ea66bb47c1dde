/*
 * Defines a component that links an entity to another entity through one entity-typed attribute
 * named "grabbable". The companion registers the component and attribute ids with
 * SpatialIdRegistry and exposes the fixed layout tables (counts, keys, types, names, metadata)
 * that the component framework reads. Those tables and the property delegate must agree on one
 * attribute at slot index 0.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

/**
 * Omitting the constructor argument gives the null entity, which is also what the default instance
 * created by the companion holds.
 */
class IsdkGrabProxy(grabbable: Entity = Entity.nullEntity()) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves storage for exactly one attribute, matching attributeCount() and the single entry
    // in every companion table.
    initLayout(1)
  }

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("IsdkGrabProxy")

    val grabbableId: Int = SpatialIdRegistry.attribute("IsdkGrabProxy", "grabbable")
    /**
     * The counts sum to one, the single entity attribute; the position of that 1 must stay
     * consistent with the ENTITY type recorded for the key.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 1, 0, 0)
    val attributeKeys_: IntArray = intArrayOf(grabbableId)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.ENTITY.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("grabbable" to grabbableId)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
            mapOf(
                    grabbableId to
                            Pair(RegisteredAttributeType.ENTITY, "grabbable"),
            )
    val attributeNames_: Array<String> = arrayOf("grabbable")

    override val attributeNames: Array<String> by lazy { attributeNames_ }

    /**
     * Returns the storage slot for a registered attribute key: grabbableId maps to 0 and any other
     * key yields -1.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        grabbableId -> 0
        else -> -1
      }
    }

    override val attributeTypeCounts: IntArray by lazy { attributeTypeCounts_ }
    override val attributeKeys: IntArray by lazy { attributeKeys_ }
    override val attributeTypes: IntArray by lazy { attributeTypes_ }
    override val attributeMetaData: Map<Int, Pair<RegisteredAttributeType, String>> by lazy {
      attrMetaData_
    }
    override val enumClassesMap: Map<Int, Class<out Enum<*>>> by lazy { enumClassesMap_ }
    /**
     * Returns null for any name other than "grabbable".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    override val createDefaultInstance: () -> IsdkGrabProxy = { IsdkGrabProxy() }
    val grabbableData: EntityAttributeData = EntityAttributeData(grabbableId)

    override fun attributeCount(): Int = 1
  }

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = IsdkGrabProxy

  override fun companionUnsafe(): ComponentCompanion = IsdkGrabProxy

  /**
   * Slot 0 here must match keyToIndex(grabbableId); the constructor argument supplies the initial
   * value.
   */
  var grabbable: Entity by EntityAttribute(grabbableId, this, 0, grabbable)
}
