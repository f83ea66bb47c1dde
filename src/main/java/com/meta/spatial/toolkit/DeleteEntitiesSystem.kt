package com.meta.spatial.toolkit

import android.util.Log

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SystemBase

import java.util.HashSet

/**
 * Deletes the entities queued in the data model's deleted set, removing them from the system
 * manager and destroying their scene objects.
 *
 * Deleting an entity may queue further deletes. These are picked up in further passes within the
 * same frame, up to [MAX_PASSES] passes.
 */
internal class DeleteEntitiesSystem : SystemBase() {

  override fun execute() {
    val dataModel = EntityContext.getDataModel() ?: return
    // Per-frame dedupe: guards against deleting an entity more than once.
    val seen = HashSet<Entity>()
    repeat(MAX_PASSES) {
      // seen.add is false for entities already handled this frame, so each pass deletes only newly
      // queued ones.
      val pending = dataModel.deleted().filter { seen.add(it) }.toList()
      if (pending.isEmpty()) return
      pending.forEach(::deleteEntity)
      // Any deletes those callbacks enqueued are picked up on the next pass.
    }
    // Reached only when every pass found new deletes; the remainder stay queued.
    Log.w(TAG, "Entity deletes still cascading after $MAX_PASSES passes; skipping the rest")
  }

  private fun deleteEntity(entity: Entity) {
    // Read before deleting the entity; getNow(null) gives null if the lookup is unfinished, and
    // then no scene object is destroyed.
    val sceneObject = systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.getNow(null)
    systemManager.delete(entity)
    if (sceneObject != null) {
      scene.destroyObject(sceneObject)
    }
  }

  private companion object {
    const val TAG = "DeleteEntitiesSystem"

    /** Upper bound on delete passes per frame, guarding against an endless cascade. */
    const val MAX_PASSES = 64
  }
}
