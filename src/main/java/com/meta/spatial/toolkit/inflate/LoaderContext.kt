/*
 * Holds the entity that loaders at the current depth of inflation attach components to.
 */
package com.meta.spatial.toolkit.inflate

import com.meta.spatial.core.Entity

@Deprecated(
    "Create entities with Entity.create(...), or load a Meta Spatial Editor scene " +
        "with glXFManager.inflateGLXF(...). Will be removed in v0.16.",
    level = DeprecationLevel.WARNING,
)
internal class LoaderContext() {
  var entity_: Entity? = null

  /**
   * Copied for each element, so a child that reassigns entity_ leaves its parent's context
   * unchanged.
   */
  constructor(ctx: LoaderContext) : this() {
    this.entity_ = ctx.entity_
  }
}
