// Stand-in for the Meta Spatial SDK: the toolkit's engine systems and helpers.
package com.meta.spatial.toolkit

import android.net.Uri
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.PanelInputListener
import com.meta.spatial.runtime.SceneObject
import java.util.concurrent.CompletableFuture
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Makes the scene objects of entities with a [Panel] through the named registration (a changed
 * [Panel] makes a new one), gives each a [PanelInputListener] and applies [Visible].
 */
class SceneObjectSystem internal constructor(
    private val registrations: Map<Int, PanelRegistration>,
    private val spatialContext: SpatialContext,
) : SystemBase() {
  internal val objects = LinkedHashMap<Entity, CompletableFuture<SceneObject>>()
  private val panelIds = HashMap<Entity, Int>()

  fun getSceneObject(entity: Entity): CompletableFuture<SceneObject>? = objects[entity]

  override fun execute() {
    for (entity in Query.where { has(Panel.id) }.eval()) {
      val id = entity.getComponent<Panel>().panel
      if (panelIds[entity] == id) continue
      panelIds[entity] = id
      objects.remove(entity)?.getNow(null)?.let { scene.destroyObject(it) }
      val registration = registrations[id]
      if (registration == null) {
        Log.w("SceneObjectSystem", "No panel registration $id")
        continue
      }
      val panel = registration.panelCreator(scene, spatialContext)(entity)
      panel.addInputListener(PanelInputListener(spatialContext, CLICK_BUTTONS, scene))
      objects[entity] = CompletableFuture.completedFuture(panel)
    }
    for ((entity, future) in objects) {
      future.getNow(null)?.setIsVisible(entity.tryGetComponent<Visible>()?.isVisible ?: true)
    }
  }

  override fun delete(entity: Entity) {
    objects.remove(entity)
    panelIds.remove(entity)
  }

  override fun destroy() {
    objects.values.forEach { it.getNow(null)?.destroy() }
    objects.clear()
  }

  private companion object {
    const val CLICK_BUTTONS = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR
  }
}

/** Places every scene object at its entity's absolute pose (and scale, with [applyScale]). */
class TickTransformSystem(val applyScale: Boolean = true) : SystemBase() {
  override fun execute() {
    for ((entity, future) in systemManager.findSystem<SceneObjectSystem>().objects) {
      val sceneObject = future.getNow(null) ?: continue
      val (pose, scale) = absoluteTransformAndScale(entity, applyScale)
      sceneObject.setPosition(pose.t)
      sceneObject.setRotationQuat(pose.q)
      sceneObject.setScale(scale)
    }
  }
}

/** Layer scale for scenes where TickTransformSystem does not apply [Scale]; the stand-in needs none. */
class ScaleSystem : SystemBase() {
  override fun execute() {}
}

/** What the renderer draws of the player: hands and controllers. */
class AvatarSystem : SystemBase() {
  var showHands = true
  var showControllers = true

  override fun execute() {}
}

/** The local player's body: a head entity following the viewer and one entity per hand. */
class PlayerBodyAttachmentSystem : SystemBase() {
  private var body: Entity? = null

  internal fun localBody(): AvatarBody =
      (body ?: Entity.create(AvatarBody(Entity.create(Transform()), Entity.create(Transform()), Entity.create(Transform())))
          .also { body = it })
          .getComponent<AvatarBody>()

  fun tryGetLocalPlayerAvatarBody(): AvatarBody? = body?.tryGetComponent<AvatarBody>()

  override fun execute() {
    localBody().head.setComponent(Transform(scene.getViewerPose()))
  }
}

/** Loads and deletes glXF scenes; the stand-in loads none. */
class GLXFManager {
  fun deleteGLXF(entity: Entity) {}
}

/** Picks the asset for the current locale; the stand-in has one per asset. */
object LocalizedAssetResolver {
  fun resolve(uri: Uri): Uri = uri
}

/** [offset] with its elevation (degrees above the horizontal plane) clamped to [min]..[max]. */
fun clampYAngle(offset: Vector3, min: Float, max: Float): Vector3 {
  val flat = sqrt(offset.x * offset.x + offset.z * offset.z)
  val angle = Math.toDegrees(atan2(offset.y, flat).toDouble()).toFloat()
  val clamped = angle.coerceIn(min, max)
  if (clamped == angle || flat == 0f) return offset
  val length = offset.length()
  val radians = Math.toRadians(clamped.toDouble()).toFloat()
  val k = length * cos(radians) / flat
  return Vector3(offset.x * k, length * sin(radians), offset.z * k)
}

fun Entity.getAbsoluteTransform(): Pose = getAbsoluteTransform(this)

fun Entity.getAbsoluteScaledTransform(): Pair<Pose, Vector3> = absoluteTransformAndScale(this, scaleHierarchyApplied())

fun Entity.getAbsoluteScaledTransform(applyScale: Boolean): Pair<Pose, Vector3> = absoluteTransformAndScale(this, applyScale)
