// Stand-in for the Meta Spatial SDK: scene objects, meshes and materials (kept as state, not drawn).
package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

enum class SortOrder {
  TRANSLUCENT,
}

enum class BlendMode {
  TRANSLUCENT,
}

enum class SceneMaterialDataType {
  Vector4,
}

class SceneMaterialAttribute(val name: String, val type: SceneMaterialDataType)

/** A material: its shader and the uniform values set on it. */
class SceneMaterial private constructor(val shader: String) {
  val attributes = HashMap<String, Vector4>()
  var sortOrder: SortOrder? = null
    private set
  var blendMode: BlendMode? = null
    private set

  fun setSortOrder(order: SortOrder) {
    sortOrder = order
  }

  fun setBlendMode(mode: BlendMode) {
    blendMode = mode
  }

  fun setAttribute(name: String, value: Vector4) {
    attributes[name] = value
  }

  companion object {
    fun custom(shader: String, attributes: Array<SceneMaterialAttribute>) =
        SceneMaterial(shader).apply { attributes.forEach { this.attributes[it.name] = Vector4(0f, 0f, 0f, 0f) } }
  }
}

class SceneMesh private constructor(val materials: Array<SceneMaterial>) {
  companion object {
    fun singleSidedQuad(width: Float, height: Float, material: SceneMaterial) = SceneMesh(arrayOf(material))
  }
}

/** An object in the scene: pose, scale, visibility and the input listeners of its entity. */
open class SceneObject(val scene: Scene, val mesh: SceneMesh?, val name: String, val entity: Entity?) {
  var pose = Pose()
    private set
  var scale = Vector3(1f, 1f, 1f)
    private set
  var visible = true
    private set
  var destroyed = false
    private set
  private var nextToken = 1L
  internal val listeners = LinkedHashMap<Long, InputListener>()

  init {
    scene.objects.add(this)
  }

  fun setPosition(position: Vector3) {
    pose = Pose(position, pose.q)
  }

  fun setRotationQuat(rotation: Quaternion) {
    pose = Pose(pose.t, rotation)
  }

  open fun setScale(scale: Vector3) {
    this.scale = scale
  }

  open fun setIsVisible(visible: Boolean) {
    this.visible = visible
  }

  /** Returns the token that [removeInputListener] takes. */
  fun addInputListener(listener: InputListener): Long = nextToken++.also { listeners[it] = listener }

  fun removeInputListener(token: Long) {
    listeners.remove(token)
  }

  fun getMaterials(): Array<SceneMaterial>? = mesh?.materials

  /** The stand-in's objects have no node hierarchy. */
  fun getNodeGlobalMatrix(index: Int): Matrix44? = null

  fun getNodeGlobalMatrix(name: String): Matrix44? = null

  open fun destroy() {
    destroyed = true
    listeners.clear()
    scene.objects.remove(this)
  }
}
