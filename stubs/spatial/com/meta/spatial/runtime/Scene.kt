// Stand-in for the Meta Spatial SDK: the scene (viewer, view origin, passthrough, sounds, objects).
package com.meta.spatial.runtime

import android.app.Activity
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.Vector3

enum class SessionState {
  VISIBLE,
  FOCUSED,
}

enum class ReferenceSpace {
  LOCAL,
  LOCAL_FLOOR,
}

enum class GraphicsRuntimeName {
  OPENXR,
  MHE,
}

/** An audio clip by path; the stand-in plays nothing, the scene keeps what was played. */
class SceneAudioAsset private constructor(val path: String) {
  val canBeSpatialized: Boolean = true

  companion object {
    fun loadLocalFile(path: String) = SceneAudioAsset(path)
  }
}

/** A sound the scene was asked to play; [channel] is null for one-shot sounds. */
class Sound(
    val asset: SceneAudioAsset,
    val channel: String?,
    val position: Vector3?,
    val entity: Entity?,
    var volume: Float,
    var pitch: Float = 1f,
    val looping: Boolean = false,
)

/**
 * The scene: the viewer is the device's head placed by the view origin (a position and a rotation
 * about Y in degrees).
 */
class Scene(internal val activity: Activity, private val spatial: SpatialInterface) {
  private var origin = Vector3()
  private var rotation = 0f
  var referenceSpace = ReferenceSpace.LOCAL
    private set
  var passthrough = false
    private set
  /** Every sound played, oldest first; a stopped channel leaves it. */
  val sounds = ArrayList<Sound>()
  /** The live scene objects. */
  val objects = ArrayList<SceneObject>()

  @get:JvmName("spatialInterfaceProperty")
  val spatialInterface: SpatialInterface
    get() = spatial

  fun getSpatialInterface() = spatial

  @get:JvmName("viewerPoseProperty")
  val viewerPose: Pose
    get() = getViewerPose()

  fun getViewerPose(): Pose = Pose(origin, Quaternion(0f, rotation, 0f)) * Device.head

  fun getViewOrigin() = origin

  fun getViewSceneRotation() = rotation

  fun setViewOrigin(x: Float, y: Float, z: Float, rotationDegrees: Float = rotation) {
    origin = Vector3(x, y, z)
    rotation = rotationDegrees
  }

  /** Raises the origin by [deltaY] and turns it by [deltaDegrees] about the viewer's position. */
  fun updateViewOrigin(deltaY: Float, deltaDegrees: Float) {
    val viewer = getViewerPose().t
    rotation += deltaDegrees
    val head = Quaternion(0f, rotation, 0f) * Device.head.t
    origin = Vector3(viewer.x - head.x, origin.y + deltaY, viewer.z - head.z)
  }

  fun setReferenceSpace(space: ReferenceSpace) {
    referenceSpace = space
  }

  /** Throws IllegalStateException when the device has no passthrough. */
  fun enablePassthrough(enabled: Boolean) {
    check(!enabled || Device.passthroughAvailable) { "Passthrough is not available" }
    passthrough = enabled
  }

  fun getEyeOffsets() = Pair(Vector3(-0.032f, 0f, 0f), Vector3(0.032f, 0f, 0f))

  fun getRuntimeName() = GraphicsRuntimeName.OPENXR

  fun getPanelControllerScrollFactor() = 1f

  fun playSound(asset: SceneAudioAsset, position: Vector3? = null, volume: Float = 1f) {
    sounds.add(Sound(asset, null, position, null, volume))
  }

  fun playSound(asset: SceneAudioAsset, entity: Entity, volume: Float, channel: String, looping: Boolean) {
    stopSound(channel)
    sounds.add(Sound(asset, channel, null, entity, volume, looping = looping))
  }

  fun stopSound(channel: String) {
    sounds.removeAll { it.channel == channel }
  }

  fun setSoundVolume(channel: String, volume: Float) = sounds.forEach { if (it.channel == channel) it.volume = volume }

  fun setSoundPitch(channel: String, pitch: Float) = sounds.forEach { if (it.channel == channel) it.pitch = pitch }

  fun destroyObject(sceneObject: SceneObject) = sceneObject.destroy()
}
