// Stand-in for the Meta Spatial SDK: the activity that builds the engine and runs its frames.
package com.meta.spatial.toolkit

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialIdsBootstrap
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemManager
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SessionState

/**
 * Builds the data model, the scene and the systems (the features' and the engine's own) in
 * onCreate, then runs a frame about 72 times a second on the main looper. onSceneReady follows the
 * first frame; the session is FOCUSED while resumed and VISIBLE while paused.
 */
abstract class AppSystemActivity : Activity() {
  lateinit var scene: Scene
    private set
  lateinit var systemManager: SystemManager
    private set
  lateinit var spatialInterface: SpatialInterface
    private set
  val glXFManager = GLXFManager()
  private val frames = Handler(Looper.getMainLooper())
  private var frameCount = 0L
  private val frame =
      object : Runnable {
        override fun run() {
          // In this stub, frames come from a main-looper timer every 14 ms rather than from the
          // headset's rendering loop as in the SDK. Posting the next frame before execute means a
          // slow frame does not push back when the next one is due.
          frames.postDelayed(this, FRAME_MILLIS)
          systemManager.execute()
          if (++frameCount == 1L) onSceneReady()
        }
      }

  open fun registerFeatures(): List<SpatialFeature> = emptyList()

  open fun registerPanels(): List<PanelRegistration> = emptyList()

  open fun onSceneReady() {}

  open fun onSessionStateChanged(state: SessionState) {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    SpatialIdsBootstrap.installIfPresent(this)
    val features = registerFeatures()
    features.forEach { it.preRuntimeOnCreate(savedInstanceState) }
    val spatial = SpatialInterface().apply { create() }
    spatialInterface = spatial
    spatial.init(this, false, 1f, emptyList())
    features.flatMap { it.componentsToRegister() }.forEach { spatial.dataModel.componentManager.registerComponent(it) }
    scene = Scene(this, spatial)
    spatial.setScene(scene)
    val context =
        object : SpatialContext {
          override fun <T> getSystemService(serviceClass: Class<T>): T? =
              if (serviceClass.isInstance(spatial)) serviceClass.cast(spatial)
              else this@AppSystemActivity.getSystemService(serviceClass)
        }
    systemManager = SystemManager().also { manager ->
      manager.scene = scene
      features.forEach { it.earlySystemsToRegister().forEach(manager::registerEarlySystem) }
      listOf(
              SceneObjectSystem(registerPanels().associateBy { it.registrationId }, context),
              TickTransformSystem(),
              AvatarSystem(),
              PlayerBodyAttachmentSystem(),
              AudioSystem(),
              FollowableSystem(),
          )
          .forEach(manager::registerSystem)
      features.forEach { it.systemsToRegister().forEach(manager::registerSystem) }
      features.forEach { it.lateSystemsToRegister().forEach(manager::registerLateSystem) }
      manager.registerLateSystem(GLXFEntityDeletionSystem(glXFManager))
      manager.registerLateSystem(DeleteEntitiesSystem())
    }
    frames.post(frame)
  }

  override fun onResume() {
    super.onResume()
    onSessionStateChanged(SessionState.FOCUSED)
  }

  override fun onPause() {
    onSessionStateChanged(SessionState.VISIBLE)
    super.onPause()
  }

  override fun onDestroy() {
    frames.removeCallbacks(frame)
    systemManager.destroy()
    scene.objects.toList().forEach { it.destroy() }
    spatialInterface.destroy()
    super.onDestroy()
  }

  private companion object {
    const val FRAME_MILLIS = 14L
  }
}
