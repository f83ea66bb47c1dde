package com.meta.spatial.core

import android.util.Log

/**
 * Central registry of build-assigned component and attribute IDs.
 *
 * Lookups return the installed ID when one is known. Otherwise an ID is assigned at runtime,
 * starting at [FALLBACK_OFFSET]. Fallback calls that carry the same non-null shared ID resolve to
 * one runtime ID.
 */
object SpatialIdRegistry {

    private const val FALLBACK_OFFSET = 1_000_000
    private const val TAG = "SpatialIdRegistry"

    /**
     * Volatile so lookups outside the lock see maps installed from another thread.
     */
    @Volatile private var componentIds: Map<String, Int>? = null
    @Volatile private var attributeIds: Map<String, Int>? = null

    private val fallbackIds = HashMap<String, Int>()
    private var fallbackCounter = FALLBACK_OFFSET
    private var fallbackWarningEmitted = false
    private val partialShareWarned = HashSet<String>()

    /** Installs the build-assigned component and attribute ID maps. */
    fun install(
        componentMap: Map<String, Int>,
        attributeMap: Map<String, Int>,
    ) {
        componentIds = componentMap
        attributeIds = attributeMap
    }

    /**
     * Returns the pre-assigned ID for [name], or a runtime fallback if unknown.
     */
    fun component(name: String): Int = component(name, null)

    /**
     * Returns the pre-assigned ID for [name], or a runtime fallback if unknown.
     * All fallback calls that carry the same non-null [sharedId] resolve to the same ID.
     */
    fun component(name: String, sharedId: String?): Int {
        // Read once so the null check and the get use the same map even if install runs
        // concurrently.
        val ids = componentIds
        ids?.get(name)?.let { return it }
        // A non-null map means this name is missing from it, as opposed to no map being installed.
        return assignFallback("component:$name", sharedId, ids != null)
    }

    /**
     * Returns the pre-assigned ID for the property, or a runtime fallback if unknown.
     */
    fun attribute(className: String, propName: String): Int =
        attribute(className, propName, null)

    /**
     * Returns the pre-assigned ID for the property, or a runtime fallback if unknown. All
     * (component, property) fallback calls that carry the same non-null [sharedId]
     * collapse to the same runtime ID.
     * Works the same as component() above.
     */
    fun attribute(className: String, propName: String, sharedId: String?): Int {
        val key = "$className.$propName"
        val ids = attributeIds
        ids?.get(key)?.let { return it }
        return assignFallback("attribute:$key", sharedId, ids != null)
    }

    @Synchronized
    private fun assignFallback(nameLabel: String, sharedId: String?, hadInstalledMap: Boolean): Int {
        warnNotInstalledOnce(nameLabel)
        if (sharedId == null) {
            // Each new label takes the next counter value: the first is 1_000_000, the next
            // 1_000_001. Repeating a label returns its earlier ID.
            return fallbackIds.getOrPut(nameLabel) { fallbackCounter++ }
        }
        // Only when a map is installed can the name be absent while names sharing its key have
        // installed IDs.
        if (hadInstalledMap) {
            warnPartialShareOnce(nameLabel, sharedId)
        }
        val sharedSlot = "shared:$sharedId"
        // The shared slot wins, then the label's own earlier ID. If "component:A" with key "k" got
        // 1_000_000, then "component:B" with "k" also gets 1_000_000.
        val id = fallbackIds[sharedSlot] ?: fallbackIds[nameLabel] ?: fallbackCounter++
        fallbackIds[sharedSlot] = id
        fallbackIds[nameLabel] = id
        return id
    }

    private fun warnNotInstalledOnce(label: String) {
        if (fallbackWarningEmitted) return
        fallbackWarningEmitted = true
        logWarning(
            "SpatialIdRegistry not installed (or '$label' missing from installed map); " +
                "falling back to runtime auto-assignment. IDs are unstable across runs and " +
                "across apps. To get deterministic IDs, adopt the spatial_id_assign Buck macro " +
                "or AssignSpatialIdsTask Gradle task."
        )
    }

    private fun warnPartialShareOnce(nameLabel: String, sharedId: String) {
        // HashSet.add returns false for a key already present, so this warns once per sharing key.
        if (!partialShareWarned.add(sharedId)) return
        logWarning(
            "'$nameLabel' declares sharing key '$sharedId' but is missing from the installed ID map, " +
                "while its siblings are present. One attribute is now split across two IDs. " +
                "Rebuild so every name carrying the key reaches the assigner."
        )
    }

    private fun logWarning(message: String) {
        // Falls back to stderr where android.util.Log is unavailable (e.g. plain JVM tests).
        try {
            Log.w(TAG, message)
        } catch (_: RuntimeException) {
            System.err.println("$TAG: $message")
        }
    }

    @SpatialSDKInternalTestingAPI
    fun reset() {
        // Takes the same lock as assignFallback, so a reset never interleaves with an assignment.
        synchronized(this) {
            componentIds = null
            attributeIds = null
            fallbackIds.clear()
            fallbackCounter = FALLBACK_OFFSET
            fallbackWarningEmitted = false
            partialShareWarned.clear()
        }
    }
}
