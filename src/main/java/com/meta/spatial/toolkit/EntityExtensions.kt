/*
 * Extension functions assemble entities from component sets: a name, a GLB mesh, a mesh with
 * material, a box or sphere primitive, or a panel. Most build the entity through Entity.create,
 * while fromPanelRegistry and the entityId overload of createPanelEntity wrap a given id in
 * Entity(...) and set components on it.
 */
package com.meta.spatial.toolkit

import android.net.Uri

import com.meta.spatial.core.Color4
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity

/**
 * Adds a Named component to the entity. If there is already a Named component on the entity it is
 * replaced.
 *
 * @return The Entity for additional chaining
 */
@Suppress("NOTHING_TO_INLINE") public inline fun Entity.addName(name: String): Entity {
  setComponent(Named(name))
  return this
}

public fun Entity.Companion.fromGLB(
    mesh: Mesh,
    transform: Transform,
    vararg components: ComponentBase,
): Entity = Entity.create(mesh, transform, *components)

public fun Entity.Companion.fromMeshAndMaterial(
    mesh: Mesh,
    material: Material,
    transform: Transform,
    vararg components: ComponentBase,
): Entity = Entity.create(mesh, material, transform, *components)

/**
 * With no material given, a white base-color Material is used; length goes to Box(length), so the
 * bounds run from -length/2 to length/2 on each axis, e.g. 2 gives ±1.
 */
public fun Entity.Companion.fromBox(
    length: Float,
    transform: Transform,
    material: Material? = null,
    vararg components: ComponentBase,
): Entity =
    Entity.create(
        material ?: Material().apply { baseColor = Color4(1f, 1f, 1f) },
        Mesh(Uri.parse("mesh://box")),
        Box(length),
        transform,
        *components)

/**
 * Uses the same white default as fromBox, pairing the built-in sphere mesh with Sphere(length).
 */
public fun Entity.Companion.fromSphere(
    length: Float,
    transform: Transform,
    material: Material? = null,
    vararg components: ComponentBase,
): Entity =
    Entity.create(
        material ?: Material().apply { baseColor = Color4(1f, 1f, 1f) },
        Mesh(Uri.parse("mesh://sphere")),
        Sphere(length),
        transform,
        *components)

public fun Entity.Companion.fromPanelRegistry(
    registry: PanelRegistration,
    transform: Transform,
    vararg components: ComponentBase,
): Entity = Entity(registry.registrationId).setComponents(registry.panelComponent(), transform, *components)

public fun Entity.Companion.createPanelEntity(
    panelId: Int,
    transform: Transform,
    vararg components: ComponentBase,
): Entity = Entity.create(listOf(Panel(panelId), transform, *components))

/**
 * Unlike the overload above, the entity comes from the given entityId rather than from
 * Entity.create.
 */
public fun Entity.Companion.createPanelEntity(
    entityId: Int,
    panelId: Int,
    transform: Transform,
    vararg components: ComponentBase,
): Entity = Entity(entityId).setComponents(listOf(Panel(panelId), transform, *components))
