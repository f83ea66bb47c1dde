/*
 * Recursively inflates scene XML. Each element is handled by a loader class found by reflection
 * from its tag name, which reads the element's attributes and then walks its child elements until
 * the element's end tag. A per-element copy of LoaderContext carries the current entity down to
 * children.
 */
package com.meta.spatial.toolkit.inflate

import android.content.res.XmlResourceParser
import android.util.Log
import com.meta.spatial.core.DataModel

@Deprecated(
    "Create entities with Entity.create(...), or load a Meta Spatial Editor scene " +
        "with glXFManager.inflateGLXF(...). Will be removed in v0.16.",
    level = DeprecationLevel.WARNING,
)
internal open class BaseLoader {

  companion object {
    private const val TAG = "BaseLoader"
  }

  fun parse(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // Because of this copy, an entity set by this element reaches its children but not the
    // caller's later siblings.
    val ctx_ = LoaderContext(ctx)

    // Process attributes.
    parseAttributes(ctx_, dm, parser)

    // Parse XML hierarchy.
    parseHierarchy(ctx_, dm, parser)
  }

  private fun isFullyQualified(name: String): Boolean = name.indexOf('.') != -1

  protected open fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // Do nothing.
  }

  private fun parseHierarchy(ctx_: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    var eventType = parser.next()
    // Stops at this element's own end tag, since each child's parse consumes the child's end tag.
    while (eventType != XmlResourceParser.END_DOCUMENT && eventType != XmlResourceParser.END_TAG) {
      val name = parser.name
      when (eventType) {
        XmlResourceParser.START_TAG -> {
          try {
            // A dotted tag is used as the full class prefix, so "a.b.Foo" loads "a.b.FooLoader"; a
            // plain Foo loads com.meta.spatial.toolkit.inflate.FooLoader.
            val qualifiedName =
                if (isFullyQualified(name)) {
                  "${name}Loader"
                } else {
                  "com.meta.spatial.toolkit.inflate.${name}Loader"
                }
            // A loader needs a no-argument constructor, and a class that is not a BaseLoader fails
            // the cast.
            val loaderClass = Class.forName(qualifiedName)
            (loaderClass.getDeclaredConstructor().newInstance() as BaseLoader).parse(ctx_, dm, parser)
          } catch (e: ClassNotFoundException) {
            Log.e(TAG,
                "Could not load `${name}`. Please make sure there is a `${name}Loader.kt` class.",
                e,
            )
            // Rethrown after logging, so an unknown tag aborts the whole inflation.
            throw e
          }
        }
      }

      eventType = parser.next()
    }
  }
}
