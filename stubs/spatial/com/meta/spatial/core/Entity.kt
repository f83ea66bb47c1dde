// Stand-in for the Meta Spatial SDK (core): entities, handles onto the data model's rows.
package com.meta.spatial.core

/** Thrown when a component cannot be read; [attributeId] names the failing attribute, if any. */
class GetComponentException(message: String? = null, val attributeId: Int? = null) : Exception(message)

open class EventArgs

/**
 * An entity: an id in a data model (the one given, else the current one of [EntityContext]). Two
 * entities with the same id are equal.
 */
class Entity(dataModel: DataModel?, val id: Long) {
  constructor(id: Long) : this(null, id)

  constructor(id: Int) : this(null, id.toLong())

  private val dm = dataModel

  val dataModel: DataModel
    get() = dm ?: checkNotNull(EntityContext.getDataModel()) { "No DataModel" }

  fun setComponent(component: ComponentBase): Entity {
    dataModel.setComponent(id, component)
    return this
  }

  fun setComponents(vararg components: ComponentBase): Entity = setComponents(components.asList())

  fun setComponents(components: List<ComponentBase>): Entity {
    components.forEach { setComponent(it) }
    return this
  }

  /** A copy of the component, or [GetComponentException] when the entity lacks it. */
  inline fun <reified T : ComponentBase> getComponent(typeId: Int = ComponentManager.typeIdOf(T::class)): T =
      dataModel.getComponent(id, typeId) as T?
          ?: throw GetComponentException("Entity $id has no ${T::class.java.simpleName}")

  inline fun <reified T : ComponentBase> tryGetComponent(typeId: Int = ComponentManager.typeIdOf(T::class)): T? =
      dataModel.getComponent(id, typeId) as T?

  inline fun <reified T : ComponentBase> hasComponent(): Boolean = dataModel.hasKey(id, ComponentManager.typeIdOf(T::class))

  inline fun <reified T : ComponentBase> removeComponent(): Entity {
    dataModel.removeComponent(id, ComponentManager.typeIdOf(T::class))
    return this
  }

  /** Reads the stored value into [component] (e.g. one borrowed from a pool) and returns it. */
  fun readIntoComponent(component: ComponentBase): ComponentBase =
      tryReadIntoComponent(component, component.typeID())
          ?: throw GetComponentException("Entity $id has no ${component.javaClass.simpleName}")

  fun tryReadIntoComponent(component: ComponentBase, typeId: Int): ComponentBase? =
      if (dataModel.readInto(id, typeId, component)) component else null

  /** Queues the entity for deletion; DeleteEntitiesSystem carries it out. */
  fun destroy() {
    dataModel.destroy(this)
  }

  /** Kept with the entity; the stand-in engine raises no events. */
  fun <T : EventArgs> registerEventListener(eventName: String, listener: (Entity, T) -> Unit) {
    dataModel.eventListeners.getOrPut(id to eventName) { ArrayList() }.add(listener)
  }

  override fun equals(other: Any?) = other is Entity && other.id == id

  override fun hashCode() = id.hashCode()

  override fun toString() = "Entity($id)"

  companion object {
    private val NULL = Entity(null, 0L)

    fun nullEntity(): Entity = NULL

    fun create(vararg components: ComponentBase): Entity = create(components.asList())

    fun create(components: List<ComponentBase>): Entity =
        checkNotNull(EntityContext.getDataModel()) { "No DataModel" }.createEntity().setComponents(components)
  }
}
