/*
 * Turns a Transform element of scene XML into a Transform component on the entity that an
 * enclosing element already put in the loader context. The translation and either a four-value
 * quaternion or a three-value rotation are read as comma-separated floats. Missing values fall
 * back to zeros, or to the quaternion 0,0,0,1.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated(
    "Scene XML inflation is deprecated. Set components directly on entities created " +
        "with Entity.create(...). Will be removed in v0.16.",
    level = DeprecationLevel.ERROR,
)
internal class TransformLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    val translation = parser.getAttributeValue(null, "translation") ?: "0,0,0"
    val rotation = parser.getAttributeValue(null, "rotation") ?: "0,0,0"
    // Use quat if it's explicitly set
    val quaternion = parser.getAttributeValue(null, "quaternion") ?: "0,0,0,1"

    // Setting both attributes is rejected. The parser is read again here because the defaults
    // above hide whether an attribute was really present.
    if (parser.getAttributeValue(null, "rotation") != null &&
        parser.getAttributeValue(null, "quaternion") != null) {
      throw Exception(
          "Both rotation and quaternion are non-null for a Transform in your scene XML. Only one should be set.")
    }

    // With limit 3, "1,2,3,4" splits into "1", "2" and "3,4", so toFloat on the third part throws.
    // Fewer than three values makes the index lookup throw.
    val translationComponents = translation.split(",".toRegex(), limit = 3).toTypedArray()
    if (parser.getAttributeValue(null, "quaternion") != null) {
      val quaternionComponents = quaternion.split(",".toRegex(), limit = 4).toTypedArray()
      // entity_ must already be set, as EntityLoader does for a parent element; otherwise the !!
      // throws.
      ctx.entity_!!.setComponent(
          Transform(
              Pose(
                  Vector3(
                      translationComponents[0].toFloat(),
                      translationComponents[1].toFloat(),
                      translationComponents[2].toFloat()),
                  Quaternion(
                      quaternionComponents[0].toFloat(),
                      quaternionComponents[1].toFloat(),
                      quaternionComponents[2].toFloat(),
                      quaternionComponents[3].toFloat()))))
    } else {
      // The three rotation values go to the three-argument Quaternion constructor. The default
      // "0,0,0" is used when neither attribute is given.
      val rotationComponents = rotation.split(",".toRegex(), limit = 3).toTypedArray()
      ctx.entity_!!.setComponent(
          Transform(
              Pose(
                  Vector3(
                      translationComponents[0].toFloat(),
                      translationComponents[1].toFloat(),
                      translationComponents[2].toFloat()),
                  Quaternion(
                      rotationComponents[0].toFloat(),
                      rotationComponents[1].toFloat(),
                      rotationComponents[2].toFloat()))))
    }
  }
}
