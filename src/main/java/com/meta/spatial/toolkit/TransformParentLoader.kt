/*
 * Sets a TransformParent component on the context entity, pointing at the entity whose id is given
 * in the parent attribute.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated(
    "Scene XML inflation is deprecated. Set components directly on entities created " +
        "with Entity.create(...). Will be removed in v0.16.",
    level = DeprecationLevel.ERROR,
)
internal class TransformParentLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // The first character of parent is dropped and the rest is parsed as a Long, so "#42" gives id
    // 42. A missing attribute or a non-numeric rest throws.
    ctx.entity_!!.setComponent(
        TransformParent(Entity(dm, parser.getAttributeValue(null, "parent").substring(1).toLong())))
  }
}
