package com.meta.spatial.introspection

import com.meta.spatial.core.BuildConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * Debug-visibility nodes are hidden from list, read and snapshot whenever productionMode is set,
 * which is the default in non-debug builds.
 */
internal object IntrospectionRegistry {
  private val nodes = ConcurrentHashMap<String, Node>()
  @Volatile private var productionMode = !BuildConfig.DEBUG

  /**
   * Forces production mode regardless of [BuildConfig.DEBUG] and passes the value on to the
   * native registry.
   *
   * Intended for tests only.
   */
  @JvmStatic
  fun setProductionModeForTesting(value: Boolean) {
    // The JVM flag is set before the native call so it still takes effect if the native call
    // throws.
    productionMode = value
    try {
      NativeIntrospectionRegistry.nativeSetProductionMode(value)
    } catch (_: UnsatisfiedLinkError) {
      // Native lib not loaded during plain JVM unit tests; productionMode flag is sufficient.
    }
  }

  @JvmStatic
  fun clearForTesting() {
    nodes.clear()
  }

  fun register(node: Node): Handle {
    // putIfAbsent makes check-and-insert atomic; a duplicate path throws and leaves the first node
    // registered.
    val previous = nodes.putIfAbsent(node.path, node)
    check(previous == null) { "Introspection node already registered at path: ${node.path}" }
    // The handle removes only its own node, not a newer one registered at the same path.
    return Handle(node.path) { path -> nodes.remove(path, node) }
  }

  fun unregister(path: String): Boolean = nodes.remove(path) != null

  /**
   * Returns the number of removed nodes; an empty prefix or "/" clears every node.
   */
  fun unregisterSubtree(prefix: String): Int {
    val iterator = nodes.keys.iterator()
    var removed = 0
    while (iterator.hasNext()) {
      if (matchesSubtree(iterator.next(), prefix)) {
        iterator.remove()
        removed += 1
      }
    }
    return removed
  }

  fun list(pathPrefix: String = "/"): List<NodeMetadata> =
      nodes.entries
          .asSequence()
          .filter { matchesPrefixListing(it.key, pathPrefix) }
          .filter { !productionMode || it.value.visibility != Visibility.Debug }
          .map { it.value.toMetadata() }
          .toList()

  fun read(path: String): Value? {
    val node = nodes[path] ?: return null
    // A hidden Debug node reads as null, the same as an unregistered path.
    if (productionMode && node.visibility == Visibility.Debug) return null
    return node.reader()
  }

  fun snapshot(pathPrefix: String = "/"): Map<String, Value> =
      nodes.entries
          .filter { matchesPrefixListing(it.key, pathPrefix) }
          .filter { !productionMode || it.value.visibility != Visibility.Debug }
          .associate { it.key to it.value.reader() }

  /**
   * "" and "/" match every path; otherwise the character right after the prefix must be '/'.
   */
  internal fun matchesSubtree(path: String, prefix: String): Boolean {
    if (prefix.isEmpty() || prefix == "/") return true
    if (!path.startsWith(prefix)) return false
    if (path.length == prefix.length) return true
    return path[prefix.length] == '/'
  }

  // Listing operations are segment-aware: "/a/b" matches "/a/b" and "/a/b/c" but not "/a/bb/c".
  private fun matchesPrefixListing(path: String, prefix: String): Boolean =
      matchesSubtree(path, prefix)

  /**
   * Runs after the productionMode initializer, so the native registry starts with the same mode as
   * the JVM flag.
   */
  init {
    try {
      NativeIntrospectionRegistry.nativeSetProductionMode(productionMode)
    } catch (_: UnsatisfiedLinkError) {
      // Native lib absent in pure JVM unit tests.
    }
  }
}
