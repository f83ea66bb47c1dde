// Stand-in for the Meta Spatial SDK (core): systems, their manager, features.
package com.meta.spatial.core

import android.os.Bundle
import android.util.Log
import com.meta.spatial.runtime.Scene
import kotlin.reflect.KClass

/** A per-frame system; registered with a [SystemManager], which gives it [systemManager] and [scene]. */
abstract class SystemBase {
  internal var manager: SystemManager? = null

  val systemManager: SystemManager
    get() = manager ?: checkNotNull(EntityContext.getSystemManager()) { "No SystemManager" }

  val scene: Scene
    get() = systemManager.scene

  abstract fun execute()

  /** Called when [entity] is deleted (see [SystemManager.delete]). */
  open fun delete(entity: Entity) {}

  /** Called when the manager is destroyed. */
  open fun destroy() {}
}

abstract class SystemBaseWithLateExecute : SystemBase() {
  /** Runs after every system's [execute] in the same frame. */
  abstract fun lateExecute()
}

/**
 * Runs the systems each frame ([execute]): the data model's frame boundary, then the early, normal
 * and late systems in registration order, then every [SystemBaseWithLateExecute.lateExecute].
 */
class SystemManager {
  lateinit var scene: Scene

  private val early = ArrayList<SystemBase>()
  private val normal = ArrayList<SystemBase>()
  private val late = ArrayList<SystemBase>()

  init {
    EntityContext.sm = this
  }

  private fun add(list: MutableList<SystemBase>, system: SystemBase) {
    system.manager = this
    list.add(system)
  }

  fun registerEarlySystem(system: SystemBase) = add(early, system)

  fun registerSystem(system: SystemBase) = add(normal, system)

  fun registerLateSystem(system: SystemBase) = add(late, system)

  private fun systems(): List<SystemBase> = early + normal + late

  fun <T : SystemBase> tryFindSystem(kclass: KClass<T>): T? =
      systems().firstOrNull { kclass.isInstance(it) }?.let { kclass.java.cast(it) }

  fun <T : SystemBase> findSystem(kclass: KClass<T>): T =
      tryFindSystem(kclass) ?: throw IllegalStateException("System ${kclass.java.simpleName} not registered")

  inline fun <reified T : SystemBase> tryFindSystem(): T? = tryFindSystem(T::class)

  inline fun <reified T : SystemBase> findSystem(): T = findSystem(T::class)

  /** Tells every system that [entity] is deleted, then removes it from the data model. */
  fun delete(entity: Entity) {
    systems().forEach { it.delete(entity) }
    EntityContext.getDataModel()?.delete(entity)
  }

  fun execute() {
    EntityContext.getDataModel()?.reset()
    val all = systems()
    all.forEach { it.execute() }
    all.forEach { if (it is SystemBaseWithLateExecute) it.lateExecute() }
  }

  fun destroy() {
    systems().forEach { it.destroy() }
    early.clear()
    normal.clear()
    late.clear()
  }
}

/** What a feature adds to the app: systems (early, normal, late) and component types. */
interface SpatialFeature {
  fun earlySystemsToRegister(): List<SystemBase> = emptyList()

  fun systemsToRegister(): List<SystemBase> = emptyList()

  fun lateSystemsToRegister(): List<SystemBase> = emptyList()

  fun componentsToRegister(): List<ComponentRegistration> = emptyList()

  /** Runs in the activity's onCreate before the runtime is built. */
  fun preRuntimeOnCreate(savedInstanceState: Bundle?) {}
}

abstract class AbstractSpatialFeature : SpatialFeature {
  /** The stand-in has no native libraries: the request is only logged. */
  protected fun loadLibrary(name: String) {
    try {
      Log.i("SpatialFeature", "native library $name not loaded (stand-in)")
    } catch (_: RuntimeException) {}
  }
}

/** Gives engine parts the app's services, e.g. the [SpatialInterface]. */
interface SpatialContext {
  fun <T> getSystemService(serviceClass: Class<T>): T?
}
