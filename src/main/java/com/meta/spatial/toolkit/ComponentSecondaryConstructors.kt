/*
 * Factory functions build components from simpler inputs: an enum's ordinal, a box centered on the
 * origin, a uniform scale, or a map split into parallel index-keyed tables.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Vector3

import java.util.HashMap

public inline fun PanelClickState(clickState: ClickState): PanelClickState =
    PanelClickState(clickState.ordinal)

public inline fun Box(edgeLength: Float = 1f): Box =
    Box(Vector3(-0.5f, -0.5f, -0.5f) * edgeLength, Vector3(0.5f, 0.5f, 0.5f) * edgeLength)

public inline fun Box(size: Vector3): Box =
    Box(size * -0.5f, size * 0.5f)

public inline fun Scale(scaleValue: Float): Scale = Scale(Vector3(scaleValue))

public fun MeshMaterialOverrides(
    colors: HashMap<Int, Int>,
): MeshMaterialOverrides = MeshMaterialOverrides().apply {
    size = 0
    // Each entry takes the next index from zero, with its key put into materials and its value
    // into colors.
    for (entry in colors.entries.toList().withIndex()) {
      this.colors[entry.index] = entry.value.value
      materials[entry.index] = entry.value.key
      size = size + 1
    }
}
