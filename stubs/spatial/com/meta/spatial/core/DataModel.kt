// Stand-in for the Meta Spatial SDK (core): the data model (entity id -> component type id -> value).
package com.meta.spatial.core

import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KClass

/**
 * Values per entity and component type, stored as copies. A write marks the component changed;
 * [reset] is the frame boundary: the changes made since the previous boundary become the ones that
 * `Query.changed` sees during the next frame. [Entity.destroy] queues into [deleted] until
 * `SystemManager.delete` removes the entity.
 */
class DataModel private constructor() {
  val handle: Long = handles.incrementAndGet()
  val componentManager = ComponentManager()

  private val rows = LinkedHashMap<Long, LinkedHashMap<Int, ComponentBase>>()
  private var pending = HashMap<Int, LinkedHashSet<Long>>()
  private var visible = HashMap<Int, LinkedHashSet<Long>>()
  private val deletedQueue = LinkedHashSet<Entity>()
  private val pools = HashMap<KClass<*>, ComponentPool<*>>()
  private var nextId = 1L
  internal val eventListeners = HashMap<Pair<Long, String>, MutableList<Any>>()

  fun createEntity(): Entity {
    while (rows.containsKey(nextId)) nextId++
    return createUniqueEntity(nextId++)
  }

  fun createUniqueEntity(id: Long): Entity {
    rows.getOrPut(id) { LinkedHashMap() }
    return Entity(this, id)
  }

  fun hasKey(entityId: Long, typeId: Int): Boolean = rows[entityId]?.containsKey(typeId) == true

  fun setComponent(entityId: Long, component: ComponentBase) {
    val typeId = component.typeID()
    componentManager.remember(component)
    rows.getOrPut(entityId) { LinkedHashMap() }[typeId] = component.copy()
    pending.getOrPut(typeId) { LinkedHashSet() }.add(entityId)
  }

  /** A copy of the stored component, or null. */
  fun getComponent(entityId: Long, typeId: Int): ComponentBase? = rows[entityId]?.get(typeId)?.copy()

  fun readInto(entityId: Long, typeId: Int, target: ComponentBase): Boolean {
    val stored = rows[entityId]?.get(typeId) ?: return false
    stored.copyInto(target)
    return true
  }

  fun removeComponent(entityId: Long, typeId: Int) {
    if (rows[entityId]?.remove(typeId) != null) pending.getOrPut(typeId) { LinkedHashSet() }.add(entityId)
  }

  /** Ids of the entities that hold [typeId], in creation order. */
  fun entitiesWith(typeId: Int): Set<Long> = rows.filterValues { it.containsKey(typeId) }.keys

  /** Ids of the entities whose [typeId] changed in the frame before the last [reset]. */
  fun changedThisFrame(typeId: Int): Set<Long> = visible[typeId] ?: emptySet()

  fun destroy(entity: Entity) {
    deletedQueue.add(entity)
  }

  /** Entities queued by [Entity.destroy] and not deleted yet. */
  fun deleted(): List<Entity> = deletedQueue.toList()

  /** Removes the entity and all its components. */
  fun delete(entity: Entity) {
    deletedQueue.remove(entity)
    rows.remove(entity.id)
    eventListeners.keys.removeAll { it.first == entity.id }
  }

  /** Frame boundary for change tracking. */
  fun reset() {
    visible = pending
    pending = HashMap()
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : ComponentBase> getOrCreatePool(kclass: KClass<T>): ComponentPool<T> =
      pools.getOrPut(kclass) { ComponentPool<T>(componentManager.companionOf(kclass)) } as ComponentPool<T>

  companion object {
    private val handles = AtomicLong()

    /** A new data model; it becomes [EntityContext]'s current one. */
    fun create(): DataModel = DataModel().also { EntityContext.dm = it }
  }
}

/** Hands out instances to read components into. */
class ComponentPool<T : ComponentBase>(private val companion: ComponentCompanion) {
  @Suppress("UNCHECKED_CAST")
  fun borrow(entityId: Long): T = companion.createDefaultInstance() as T

  fun recycle(component: T) {}
}

/** Component types: class -> companion and type id. */
class ComponentManager {
  private val byClass = HashMap<KClass<*>, ComponentCompanion>()

  fun registerComponent(registration: ComponentRegistration) {
    byClass[registration.kclass] = registration.companion
  }

  fun typeID(kclass: KClass<out ComponentBase>): Int = companionOf(kclass).id

  fun companionOf(kclass: KClass<out ComponentBase>): ComponentCompanion =
      byClass.getOrPut(kclass) { companionByReflection(kclass) }

  internal fun remember(component: ComponentBase) {
    if (!byClass.containsKey(component::class)) byClass[component::class] = component.companion()
  }

  companion object {
    @PublishedApi
    internal fun typeIdOf(kclass: KClass<out ComponentBase>): Int =
        EntityContext.getComponentManager()?.typeID(kclass) ?: companionByReflection(kclass).id

    private fun companionByReflection(kclass: KClass<*>): ComponentCompanion =
        kclass.java.getDeclaredField("Companion").apply { isAccessible = true }.get(null) as ComponentCompanion
  }
}

/** The current data model and system manager. */
object EntityContext {
  @Volatile internal var dm: DataModel? = null
  @Volatile internal var sm: SystemManager? = null

  fun getDataModel(): DataModel? = dm

  fun getSystemManager(): SystemManager? = sm

  fun getComponentManager(): ComponentManager? = dm?.componentManager
}
