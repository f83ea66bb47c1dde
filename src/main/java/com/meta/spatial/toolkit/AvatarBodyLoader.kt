/*
 * Reads the head, leftHand and rightHand attributes of an XML tag, each an "@" followed by a
 * numeric entity id, and sets an AvatarBody built from those three entities on the entity being
 * inflated.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/** Deprecated: Scene XML inflation is deprecated. */
@Deprecated(
    "Scene XML inflation is deprecated. Set components directly on entities created with Entity.create(...). Will be removed in v0.16.",
    level = DeprecationLevel.ERROR,
)
internal class AvatarBodyLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // @tag class="AvatarBody"
    // @@ field=head type="entity"
    // @@ field=leftHand type="entity"
    // @@ field=rightHand type="entity"

    // format is "@entityId"
    val head = parser.getAttributeValue(null, "head")
        .substring(1)
        .toLong()
    // Each value drops its first character, the "@", so "@42" becomes 42; a missing attribute or
    // non-numeric rest throws.
    val leftHand = parser.getAttributeValue(null, "leftHand")
        .substring(1)
        .toLong()
    val rightHand = parser.getAttributeValue(null, "rightHand")
        .substring(1)
        .toLong()

    // A null current entity in the context throws here.
    ctx.entity_!!.setComponent(AvatarBody(Entity(dm, head), Entity(dm, leftHand), Entity(dm, rightHand)))
  }
}
