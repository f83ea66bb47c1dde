// Stand-in for the Meta Spatial SDK: the toolkit's components.
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Attribute
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.Color4
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.RegisteredAttributeType.BOOLEAN
import com.meta.spatial.core.RegisteredAttributeType.ENTITY
import com.meta.spatial.core.RegisteredAttributeType.ENUM
import com.meta.spatial.core.RegisteredAttributeType.FLOAT
import com.meta.spatial.core.RegisteredAttributeType.INT
import com.meta.spatial.core.RegisteredAttributeType.POSE
import com.meta.spatial.core.RegisteredAttributeType.STRING
import com.meta.spatial.core.RegisteredAttributeType.VECTOR3
import com.meta.spatial.core.RegisteredAttributeType.VECTOR4
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector3

/**
 * A companion's attribute tables built from (name, type) pairs; each component's companion
 * delegates to one and supplies createDefaultInstance.
 */
internal class Table(name: String, vararg attrs: Pair<String, RegisteredAttributeType>) : ComponentCompanion {
  override val id = SpatialIdRegistry.component(name)
  override val createDefaultInstance: () -> ComponentBase = { error("no default instance") }
  override val attributeNames = attrs.map { it.first }.toTypedArray()
  override val attributeKeys = attrs.map { SpatialIdRegistry.attribute(name, it.first) }.toIntArray()
  override val attributeTypes = attrs.map { prim(it.second).ordinal }.toIntArray()
  override val attributeTypeCounts = IntArray(4).also { c -> attrs.forEach { c[bucket(prim(it.second))]++ } }
  override val attributeMetaData = attrs.indices.associate { attributeKeys[it] to Pair(attrs[it].second, attrs[it].first) }
  override val enumClassesMap = emptyMap<Int, Class<out Enum<*>>>()

  override fun keyStringToKeyIntMap(keyString: String) = attributeKeys.getOrNull(attributeNames.indexOf(keyString))

  private fun prim(t: RegisteredAttributeType) =
      if (t == ENUM) AttributePrimitive.INT else AttributePrimitive.valueOf(t.name)

  private fun bucket(p: AttributePrimitive) =
      when (p) {
        AttributePrimitive.INT, AttributePrimitive.BOOLEAN -> 0
        AttributePrimitive.ENTITY, AttributePrimitive.LONG -> 1
        AttributePrimitive.FLOAT -> 2
        else -> 3
      }
}

class Transform(transform: Pose = Pose()) : ComponentBase() {
  init { initLayout(1) }
  var transform by Attribute(transformId, this, 0, transform)

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("Transform", "transform" to POSE) {
    val transformId = SpatialIdRegistry.attribute("Transform", "transform")
    override val createDefaultInstance: () -> ComponentBase = { Transform() }
  }
}

/** Places the entity in [entity]'s frame, or in the frame of one of its nodes. */
class TransformParent(entity: Entity = Entity.nullEntity(), nodeName: String = "", nodeIndex: Int = -1) :
    ComponentBase() {
  init { initLayout(3) }
  var entity by Attribute(entityId, this, 0, entity)
  var nodeName by Attribute(nodeNameId, this, 1, nodeName)
  var nodeIndex by Attribute(nodeIndexId, this, 2, nodeIndex)

  override fun companion() = Companion

  companion object :
      ComponentCompanion by Table("TransformParent", "entity" to ENTITY, "nodeName" to STRING, "nodeIndex" to INT) {
    val entityId = SpatialIdRegistry.attribute("TransformParent", "entity")
    val nodeNameId = SpatialIdRegistry.attribute("TransformParent", "nodeName")
    val nodeIndexId = SpatialIdRegistry.attribute("TransformParent", "nodeIndex")
    override val createDefaultInstance: () -> ComponentBase = { TransformParent() }
  }
}

class Scale(scale: Vector3 = Vector3(1f)) : ComponentBase() {
  init { initLayout(1) }
  var scale by Attribute(scaleId, this, 0, scale)

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("Scale", "scale" to VECTOR3) {
    val scaleId = SpatialIdRegistry.attribute("Scale", "scale")
    override val createDefaultInstance: () -> ComponentBase = { Scale() }
  }
}

class Visible(isVisible: Boolean = true) : ComponentBase() {
  init { initLayout(1) }
  var isVisible by Attribute(isVisibleId, this, 0, isVisible)

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("Visible", "isVisible" to BOOLEAN) {
    val isVisibleId = SpatialIdRegistry.attribute("Visible", "isVisible")
    override val createDefaultInstance: () -> ComponentBase = { Visible() }
  }
}

/** Shows the panel of registration [panel] (a PanelRegistration's id) on the entity. */
class Panel(panel: Int = 0) : ComponentBase() {
  init { initLayout(1) }
  var panel by Attribute(panelId, this, 0, panel)

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("Panel", "panel" to INT) {
    val panelId = SpatialIdRegistry.attribute("Panel", "panel")
    override val createDefaultInstance: () -> ComponentBase = { Panel() }
  }
}

enum class ControllerType {
  CONTROLLER,
  HAND,
}

/** A controller's (or tracked hand's) buttons, written by the input system every frame. */
class Controller(
    buttonState: Int = 0,
    changedButtons: Int = 0,
    isActive: Boolean = false,
    type: ControllerType = ControllerType.CONTROLLER,
    laserEnabled: Boolean = true,
    directTouchEnabled: Boolean = true,
) : ComponentBase() {
  init { initLayout(6) }
  var buttonState by Attribute(buttonStateId, this, 0, buttonState)
  var changedButtons by Attribute(changedButtonsId, this, 1, changedButtons)
  var isActive by Attribute(isActiveId, this, 2, isActive)
  var type by Attribute(typeId, this, 3, type)
  var laserEnabled by Attribute(laserEnabledId, this, 4, laserEnabled)
  var directTouchEnabled by Attribute(directTouchEnabledId, this, 5, directTouchEnabled)

  override fun companion() = Companion

  companion object :
      ComponentCompanion by Table(
          "Controller",
          "buttonState" to INT,
          "changedButtons" to INT,
          "isActive" to BOOLEAN,
          "type" to ENUM,
          "laserEnabled" to BOOLEAN,
          "directTouchEnabled" to BOOLEAN,
      ) {
    val buttonStateId = SpatialIdRegistry.attribute("Controller", "buttonState")
    val changedButtonsId = SpatialIdRegistry.attribute("Controller", "changedButtons")
    val isActiveId = SpatialIdRegistry.attribute("Controller", "isActive")
    val typeId = SpatialIdRegistry.attribute("Controller", "type")
    val laserEnabledId = SpatialIdRegistry.attribute("Controller", "laserEnabled")
    val directTouchEnabledId = SpatialIdRegistry.attribute("Controller", "directTouchEnabled")
    override val createDefaultInstance: () -> ComponentBase = { Controller() }
  }
}

enum class MeshCollision {
  LineTest,
  NoCollision,
}

class Mesh(mesh: Uri = Uri.EMPTY) : ComponentBase() {
  init { initLayout(1) }
  var mesh by Attribute(meshId, this, 0, mesh)

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("Mesh", "mesh" to STRING) {
    val meshId = SpatialIdRegistry.attribute("Mesh", "mesh")
    override val createDefaultInstance: () -> ComponentBase = { Mesh() }
  }
}

/**
 * The SDK's Material has more attributes than baseColor, such as a base texture. This stub stores
 * only baseColor.
 */
class Material : ComponentBase() {
  init { initLayout(1) }
  var baseColor by Attribute(baseColorId, this, 0, Color4())

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("Material", "baseColor" to VECTOR4) {
    val baseColorId = SpatialIdRegistry.attribute("Material", "baseColor")
    override val createDefaultInstance: () -> ComponentBase = { Material() }
  }
}

class Box(min: Vector3 = Vector3(-0.5f), max: Vector3 = Vector3(0.5f)) : ComponentBase() {
  init { initLayout(2) }
  var min by Attribute(minId, this, 0, min)
  var max by Attribute(maxId, this, 1, max)

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("Box", "min" to VECTOR3, "max" to VECTOR3) {
    val minId = SpatialIdRegistry.attribute("Box", "min")
    val maxId = SpatialIdRegistry.attribute("Box", "max")
    override val createDefaultInstance: () -> ComponentBase = { Box() }
  }
}

class Sphere(radius: Float = 0.5f) : ComponentBase() {
  init { initLayout(1) }
  var radius by Attribute(radiusId, this, 0, radius)

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("Sphere", "radius" to FLOAT) {
    val radiusId = SpatialIdRegistry.attribute("Sphere", "radius")
    override val createDefaultInstance: () -> ComponentBase = { Sphere() }
  }
}

class Named(name: String = "") : ComponentBase() {
  init { initLayout(1) }
  var name by Attribute(nameId, this, 0, name)

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("Named", "name" to STRING) {
    val nameId = SpatialIdRegistry.attribute("Named", "name")
    override val createDefaultInstance: () -> ComponentBase = { Named() }
  }
}

enum class FollowableType {
  FACE,
  PIVOT_Y,
}

/** Keeps the entity at [offset] from [target] (see FollowableSystem); angles in degrees. */
class Followable(
    target: Entity = Entity.nullEntity(),
    offset: Pose = Pose(),
    minAngle: Float = -90f,
    maxAngle: Float = 90f,
    tolerance: Float = 0.1f,
    speed: Float = 1f,
    active: Boolean = true,
    type: FollowableType = FollowableType.FACE,
) : ComponentBase() {
  init { initLayout(8) }
  var target by Attribute(targetId, this, 0, target)
  var offset by Attribute(offsetId, this, 1, offset)
  var minAngle by Attribute(minAngleId, this, 2, minAngle)
  var maxAngle by Attribute(maxAngleId, this, 3, maxAngle)
  var tolerance by Attribute(toleranceId, this, 4, tolerance)
  var speed by Attribute(speedId, this, 5, speed)
  var active by Attribute(activeId, this, 6, active)
  var type by Attribute(typeId, this, 7, type)

  override fun companion() = Companion

  companion object :
      ComponentCompanion by Table(
          "Followable",
          "target" to ENTITY,
          "offset" to POSE,
          "minAngle" to FLOAT,
          "maxAngle" to FLOAT,
          "tolerance" to FLOAT,
          "speed" to FLOAT,
          "active" to BOOLEAN,
          "type" to ENUM,
      ) {
    val targetId = SpatialIdRegistry.attribute("Followable", "target")
    val offsetId = SpatialIdRegistry.attribute("Followable", "offset")
    val minAngleId = SpatialIdRegistry.attribute("Followable", "minAngle")
    val maxAngleId = SpatialIdRegistry.attribute("Followable", "maxAngle")
    val toleranceId = SpatialIdRegistry.attribute("Followable", "tolerance")
    val speedId = SpatialIdRegistry.attribute("Followable", "speed")
    val activeId = SpatialIdRegistry.attribute("Followable", "active")
    val typeId = SpatialIdRegistry.attribute("Followable", "type")
    override val createDefaultInstance: () -> ComponentBase = { Followable() }
  }
}

enum class AudioPlaybackState {
  PLAYING,
  PAUSED,
}

class Audio(
    audio: Uri = Uri.EMPTY,
    volume: Float = 1f,
    pitch: Float = 1f,
    looping: Boolean = false,
    playbackState: AudioPlaybackState = AudioPlaybackState.PLAYING,
) : ComponentBase() {
  init { initLayout(5) }
  var audio by Attribute(audioId, this, 0, audio)
  var volume by Attribute(volumeId, this, 1, volume)
  var pitch by Attribute(pitchId, this, 2, pitch)
  var looping by Attribute(loopingId, this, 3, looping)
  var playbackState by Attribute(playbackStateId, this, 4, playbackState)

  override fun companion() = Companion

  companion object :
      ComponentCompanion by Table(
          "Audio",
          "audio" to STRING,
          "volume" to FLOAT,
          "pitch" to FLOAT,
          "looping" to BOOLEAN,
          "playbackState" to ENUM,
      ) {
    val audioId = SpatialIdRegistry.attribute("Audio", "audio")
    val volumeId = SpatialIdRegistry.attribute("Audio", "volume")
    val pitchId = SpatialIdRegistry.attribute("Audio", "pitch")
    val loopingId = SpatialIdRegistry.attribute("Audio", "looping")
    val playbackStateId = SpatialIdRegistry.attribute("Audio", "playbackState")
    override val createDefaultInstance: () -> ComponentBase = { Audio() }
  }
}

/** A player's body: the head and hand entities. */
class AvatarBody(
    head: Entity = Entity.nullEntity(),
    leftHand: Entity = Entity.nullEntity(),
    rightHand: Entity = Entity.nullEntity(),
) : ComponentBase() {
  init { initLayout(3) }
  var head by Attribute(headId, this, 0, head)
  var leftHand by Attribute(leftHandId, this, 1, leftHand)
  var rightHand by Attribute(rightHandId, this, 2, rightHand)

  override fun companion() = Companion

  companion object :
      ComponentCompanion by Table("AvatarBody", "head" to ENTITY, "leftHand" to ENTITY, "rightHand" to ENTITY) {
    val headId = SpatialIdRegistry.attribute("AvatarBody", "head")
    val leftHandId = SpatialIdRegistry.attribute("AvatarBody", "leftHand")
    val rightHandId = SpatialIdRegistry.attribute("AvatarBody", "rightHand")
    override val createDefaultInstance: () -> ComponentBase = { AvatarBody() }
  }
}

/** A tracked hand's microgestures (MicrogestureBits): held now, changed since the last frame. */
class Microgestures(microgestureState: Int = 0, changedMicrogestures: Int = 0, fist: Boolean = false) :
    ComponentBase() {
  init { initLayout(3) }
  var microgestureState by Attribute(microgestureStateId, this, 0, microgestureState)
  var changedMicrogestures by Attribute(changedMicrogesturesId, this, 1, changedMicrogestures)
  var fist by Attribute(fistId, this, 2, fist)

  fun isFist() = fist

  override fun companion() = Companion

  companion object :
      ComponentCompanion by Table(
          "Microgestures",
          "microgestureState" to INT,
          "changedMicrogestures" to INT,
          "fist" to BOOLEAN,
      ) {
    val microgestureStateId = SpatialIdRegistry.attribute("Microgestures", "microgestureState")
    val changedMicrogesturesId = SpatialIdRegistry.attribute("Microgestures", "changedMicrogestures")
    val fistId = SpatialIdRegistry.attribute("Microgestures", "fist")
    override val createDefaultInstance: () -> ComponentBase = { Microgestures() }
  }
}

enum class ClickState {
  None,
  Pressed,
}

class PanelClickState(clickState: Int = 0) : ComponentBase() {
  init { initLayout(1) }
  var clickState by Attribute(clickStateId, this, 0, clickState)

  override fun companion() = Companion

  companion object : ComponentCompanion by Table("PanelClickState", "clickState" to INT) {
    val clickStateId = SpatialIdRegistry.attribute("PanelClickState", "clickState")
    override val createDefaultInstance: () -> ComponentBase = { PanelClickState() }
  }
}

/** Per-material colour overrides: slot i gives [materials][i] the colour [colors][i]. */
class MeshMaterialOverrides : ComponentBase() {
  init { initLayout(3) }
  var colors by Attribute(colorsId, this, 0, IntArray(16))
  var materials by Attribute(materialsId, this, 1, IntArray(16))
  var size by Attribute(sizeId, this, 2, 0)

  override fun companion() = Companion

  companion object :
      ComponentCompanion by Table(
          "MeshMaterialOverrides",
          "colors" to INT,
          "materials" to INT,
          "size" to INT,
      ) {
    val colorsId = SpatialIdRegistry.attribute("MeshMaterialOverrides", "colors")
    val materialsId = SpatialIdRegistry.attribute("MeshMaterialOverrides", "materials")
    val sizeId = SpatialIdRegistry.attribute("MeshMaterialOverrides", "size")
    override val createDefaultInstance: () -> ComponentBase = { MeshMaterialOverrides() }
  }
}
