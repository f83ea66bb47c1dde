/*
 * Creates the entity for an Entity element and stores it in the context, so loaders of its child
 * elements attach components to it.
 */
package com.meta.spatial.toolkit.inflate

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel

@Deprecated(
    "Create entities with Entity.create(...), or load a Meta Spatial Editor scene " +
        "with glXFManager.inflateGLXF(...). Will be removed in v0.16.",
    level = DeprecationLevel.ERROR,
)
internal class EntityLoader : BaseLoader() {
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // The id loses its first character before parsing, so "@7" passes 7 to createUniqueEntity.
    ctx.entity_ = dm.createUniqueEntity(parser.getAttributeValue(null, "id").substring(1).toLong())
  }
}
