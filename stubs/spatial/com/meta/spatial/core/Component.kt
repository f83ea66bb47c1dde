// Stand-in for the Meta Spatial SDK (core): components, their companions, attribute delegates.
package com.meta.spatial.core

import java.lang.reflect.Modifier
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/** Components ask for caching through this flag; the stand-in has no cache. */
const val CB_EnableCaching: Boolean = false

enum class SendRate {
  DEFAULT,
}

enum class AttributePrimitive {
  INT,
  ENTITY,
  FLOAT,
  LONG,
  BOOLEAN,
  VECTOR2,
  VECTOR3,
  VECTOR4,
  STRING,
  POSE,
}

enum class RegisteredAttributeType {
  INT,
  ENTITY,
  FLOAT,
  BOOLEAN,
  STRING,
  VECTOR2,
  VECTOR3,
  VECTOR4,
  POSE,
  ENUM,
}

class ComponentRegistration(
    val kclass: KClass<out ComponentBase>,
    val companion: ComponentCompanion,
    val sendRate: SendRate = SendRate.DEFAULT,
)

/**
 * A component type's metadata. Each attribute member exists in a property and a function form that
 * default to each other: a companion overrides one of the two.
 */
interface ComponentCompanion {
  val id: Int
  val createDefaultInstance: () -> ComponentBase

  val attributeNames: Array<String>
    get() = attributeNames()

  fun attributeNames(): Array<String> = attributeNames

  val attributeTypeCounts: IntArray
    get() = attributeTypeCounts()

  fun attributeTypeCounts(): IntArray = attributeTypeCounts

  val attributeKeys: IntArray
    get() = attributeKeys()

  fun attributeKeys(): IntArray = attributeKeys

  val attributeTypes: IntArray
    get() = attributeTypes()

  fun attributeTypes(): IntArray = attributeTypes

  val attributeMetaData: Map<Int, Pair<RegisteredAttributeType, String>>
    get() = attributeMetaData()

  fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attributeMetaData

  val enumClassesMap: Map<Int, Class<out Enum<*>>>
    get() = enumClassesMap()

  fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap

  fun keyToIndex(key: Int): Int = attributeKeys().indexOf(key)

  fun keyStringToKeyIntMap(keyString: String): Int? = null

  fun attributeCount(): Int = attributeKeys().size
}

/**
 * Base of every component. Components are values: the data model stores copies (every instance
 * field is copied, arrays and collections one level deep). Attribute delegates keep their values in
 * the slots that [initLayout] reserves.
 */
abstract class ComponentBase {
  open var cachable: Boolean = CB_EnableCaching

  @JvmField internal var slots: Array<Any?> = arrayOfNulls(0)

  fun initLayout(attributeCount: Int) {
    slots = arrayOfNulls(attributeCount)
  }

  abstract fun companion(): ComponentCompanion

  open fun companionUnsafe(): ComponentCompanion = companion()

  open fun typeID(): Int = companion().id

  /** Hands a borrowed instance back; pools here simply drop it. */
  open fun recycle() {}

  internal fun copy(): ComponentBase = companion().createDefaultInstance().also { copyInto(it) }

  /** Copies this component's state into [target], an instance of the same class. */
  internal fun copyInto(target: ComponentBase) {
    var k: Class<*>? = javaClass
    while (k != null && k != Any::class.java) {
      for (f in k.declaredFields) {
        if (Modifier.isStatic(f.modifiers)) continue
        f.isAccessible = true
        f.set(target, dup(f.get(this)))
      }
      k = k.superclass
    }
  }

  private fun dup(v: Any?): Any? =
      when (v) {
        is Array<*> -> v.copyOf()
        is IntArray -> v.copyOf()
        is FloatArray -> v.copyOf()
        is LongArray -> v.copyOf()
        is BooleanArray -> v.copyOf()
        is ByteArray -> v.copyOf()
        is DoubleArray -> v.copyOf()
        is LinkedHashMap<*, *> -> LinkedHashMap(v)
        is HashMap<*, *> -> HashMap(v)
        is ArrayList<*> -> ArrayList(v)
        is HashSet<*> -> LinkedHashSet(v)
        else -> v
      }
}

/**
 * Attribute [key] kept in slot [index] of the component; [owner] gets [default]. The value is read
 * from the component the property is read on, so copied components keep their own values.
 */
open class Attribute<T>(val key: Int, owner: ComponentBase, val index: Int, default: T) :
    ReadWriteProperty<ComponentBase, T> {
  init {
    owner.slots[index] = default
  }

  @Suppress("UNCHECKED_CAST")
  override fun getValue(thisRef: ComponentBase, property: KProperty<*>): T = thisRef.slots[index] as T

  override fun setValue(thisRef: ComponentBase, property: KProperty<*>, value: T) {
    thisRef.slots[index] = value
  }
}

class EnumAttribute<E : Enum<E>>(
    key: Int,
    owner: ComponentBase,
    index: Int,
    val enumClass: Class<E>,
    default: E,
) : Attribute<E>(key, owner, index, default)

class EntityAttribute(key: Int, owner: ComponentBase, index: Int, default: Entity) :
    Attribute<Entity>(key, owner, index, default)

open class AttributeData(val key: Int)

class EnumAttributeData(key: Int) : AttributeData(key)

class EntityAttributeData(key: Int) : AttributeData(key)
