/*
 * Parses a scene XML element and attaches a Hittable component to the entity currently being
 * inflated.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated(
    "Scene XML inflation is deprecated. Set components directly on entities created with Entity.create(...). Will be removed in v0.16.",
    level = DeprecationLevel.ERROR,
)
internal class HittableLoader : BaseLoader() {
  /**
   * Ignores every XML attribute and always sets LineTest; throws NullPointerException if
   * ctx.entity_ is null.
   */
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    ctx.entity_!!.setComponent(
        Hittable(
            MeshCollision.LineTest,
        ))
  }
}
