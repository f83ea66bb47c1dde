/*
 * Sets a Visible component on the context entity from the isVisible attribute of a scene XML
 * element.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated(
    "Scene XML inflation is deprecated. Set components directly on entities created " +
        "with Entity.create(...). Will be removed in v0.16.",
    level = DeprecationLevel.ERROR,
)
internal class VisibleLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // Elvis binds tighter than !=, so a missing attribute counts as "true". Only the exact string
    // "false" hides the entity; "False" or "0" leave it visible.
    ctx.entity_!!.setComponent(Visible(parser.getAttributeValue(null, "isVisible") ?: "true" != "false"))
  }
}
