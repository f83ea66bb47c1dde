// Stand-in for the Meta Spatial SDK (introspection): the registry's nodes and its native side.
package com.meta.spatial.introspection

enum class Visibility {
  Public,
  Debug,
}

/** A value read from a node. */
data class Value(val value: Any?)

data class NodeMetadata(val path: String, val visibility: Visibility)

/** A readable value at [path]; [reader] is called on every read. */
class Node(val path: String, val visibility: Visibility = Visibility.Public, val reader: () -> Value) {
  fun toMetadata() = NodeMetadata(path, visibility)
}

/** Returned by a registration; [unregister] removes the node again. */
class Handle(val path: String, private val remove: (String) -> Unit) {
  fun unregister() = remove(path)
}

/** The native registry is not part of the stand-in. */
internal object NativeIntrospectionRegistry {
  fun nativeSetProductionMode(value: Boolean) {}
}
