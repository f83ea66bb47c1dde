package com.meta.spatial.core

import java.util.HashSet

/**
 * Registers an event listener on every entity that matches the specified query.
 *
 * Note that this will register events to all matching entities, not just newly created ones. Each
 * entity is registered at most once until [dispose] clears the registrations.
 *
 * Only entity ids are tracked here. Nothing is unregistered, so after dispose a later
 * registerMissing registers listeners again on entities that already had one.
 */
@Deprecated(
    level = DeprecationLevel.ERROR,
    message = "Use Entity's registerEventListener instead. Will be removed in v0.16.",
)
class QueryEventListenerManager<T : EventArgs>(
    val query: Query,
    val eventName: String,
    val listener: (Entity, T) -> Unit,
) {
    private var registrations: HashSet<Long> = HashSet()

    fun registerMissing() {
        for (entity in query.eval()) {
            // Keyed by entity id, so repeated calls add the listener only to entities not seen
            // before.
            if (!registrations.contains(entity.id)) {
                entity.registerEventListener(eventName, listener)
                registrations.add(entity.id)
            }
        }
    }

    fun dispose() {
        registrations = HashSet()
    }

    fun finalize() {
        dispose()
    }
}
