package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase

/**
 * A system that handles deletion of GLXF entities by handing them to the [GLXFManager].
 *
 * @param glXFManager The GLXFManager that deletes the GLXF entities.
 */
internal class GLXFEntityDeletionSystem(val glXFManager: GLXFManager) : SystemBase() {
  /**
   * No per-frame work; this system acts only through delete.
   */
  override fun execute() {}

  override fun delete(entity: Entity) {
    glXFManager.deleteGLXF(entity)
  }
}
