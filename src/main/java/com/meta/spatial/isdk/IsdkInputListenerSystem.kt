/*
 * Attaches one shared InputListener to the scene objects of entities carrying a Panel,
 * IsdkGrabbable or IsdkGrabProxy component. setInputListener stores the listener and registers it
 * on every currently matching entity. Until it has been called, execute does nothing; afterwards
 * each run re-registers on entities whose listed components changed. A per-entity token map
 * ensures a re-registration first removes the previous one.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem

class IsdkInputListenerSystem : SystemBase() {
  private var inputListener: InputListener? = null
  /**
   * Holds the token from addInputListener, so the next registration for the same entity can remove
   * the old listener first.
   */
  private val entityToListenerToken = mutableMapOf<Entity, Long>()

  fun setInputListener(inputListener: InputListener) {
    this.inputListener = inputListener
    Query.where {
          has(Panel.id).or(has(IsdkGrabbable.id)).or(has(IsdkGrabProxy.id))
        }
        .eval()
        .forEach { entity -> setInputListenerForEntity(entity, inputListener) }
  }

  override fun execute() {
    inputListener?.let { inputListener ->
      Query.where { changed(Panel.id, IsdkGrabbable.id, IsdkGrabProxy.id) }
          .eval()
          .forEach { entity -> setInputListenerForEntity(entity, inputListener) }
    }
  }

  private fun setInputListenerForEntity(entity: Entity, inputListener: InputListener) {
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
    // Entities without a scene object are skipped; otherwise registration happens asynchronously
    // once the scene object's future completes.
    sceneObjectSystem.getSceneObject(entity)?.thenAccept { sceneObject: SceneObject ->
      // Replace any listener previously registered for this entity
      entityToListenerToken.remove(entity)?.let { sceneObject.removeInputListener(it) }
      entityToListenerToken[entity] = sceneObject.addInputListener(inputListener)
    }
  }
}
