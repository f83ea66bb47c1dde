/*
 * Loader for the root element, which reads no attributes and only walks its children.
 */
package com.meta.spatial.toolkit.inflate

@Deprecated(
    "Create entities with Entity.create(...), or load a Meta Spatial Editor scene " +
        "with glXFManager.inflateGLXF(...). Will be removed in v0.16.",
    level = DeprecationLevel.ERROR,
)
internal class RootLoader : BaseLoader()
