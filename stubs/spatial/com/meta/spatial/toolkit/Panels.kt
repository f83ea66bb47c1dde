// Stand-in for the Meta Spatial SDK: panel registrations and panel settings.
package com.meta.spatial.toolkit

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PanelShapeType
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.StereoMode
import kotlin.math.PI
import kotlin.math.roundToInt

/** Panel shapes; sizes in metres. */
abstract class MediaPanelShapeOptions internal constructor(
    internal val type: PanelShapeType,
    val width: Float,
    val height: Float,
    val radius: Float,
)

class QuadShapeOptions(width: Float = 1f, height: Float = 1f) :
    MediaPanelShapeOptions(PanelShapeType.QUAD, width, height, 0f)

class CylinderShapeOptions(radius: Float, width: Float, height: Float) :
    MediaPanelShapeOptions(PanelShapeType.CYLINDER, width, height, radius)

class Equirect180ShapeOptions(radius: Float) :
    MediaPanelShapeOptions(PanelShapeType.EQUIRECT, PI.toFloat() * radius, PI.toFloat() * radius, radius)

class Equirect360ShapeOptions(radius: Float) :
    MediaPanelShapeOptions(PanelShapeType.EQUIRECT, 2f * PI.toFloat() * radius, PI.toFloat() * radius, radius)

/** A panel's pixel size. */
abstract class PanelDisplayOptions internal constructor() {
  internal abstract fun pixels(): Pair<Int, Int>
}

/** Size in dp, converted with the display's density. */
class DpDisplayOptions(val width: Float, val height: Float) : PanelDisplayOptions() {
  override fun pixels(): Pair<Int, Int> {
    val density = Resources.getSystem().displayMetrics.density
    return Pair((width * density).roundToInt(), (height * density).roundToInt())
  }
}

class PixelDisplayOptions(val width: Int, val height: Int) : PanelDisplayOptions() {
  override fun pixels() = Pair(width, height)
}

class MediaPanelRenderOptions(
    val isDRM: Boolean = false,
    val stereoMode: StereoMode = StereoMode.None,
    val zIndex: Int = 0,
)

private fun config(shape: MediaPanelShapeOptions, display: PanelDisplayOptions, stereoMode: StereoMode) =
    display.pixels().let { (w, h) ->
      PanelConfigOptions(shape.type, shape.width, shape.height, shape.radius, w, h, stereoMode)
    }

class UIPanelSettings(
    val shape: QuadShapeOptions = QuadShapeOptions(),
    val display: PanelDisplayOptions = DpDisplayOptions(640f, 480f),
) {
  fun toPanelConfigOptions() = config(shape, display, StereoMode.None)
}

class MediaPanelSettings(
    val shape: MediaPanelShapeOptions,
    val display: PanelDisplayOptions,
    val rendering: MediaPanelRenderOptions = MediaPanelRenderOptions(),
) {
  fun toPanelConfigOptions() = config(shape, display, rendering.stereoMode)
}

/** A panel kind, found by the [registrationId] that a [Panel] component names. */
open class PanelRegistration(val registrationId: Int, initializer: PanelRegistration.(Entity) -> Unit = {}) {
  // In this stub the initializer passed to the constructor is never run, and the base panelCreator
  // makes a panel with default PanelConfigOptions; in the SDK the initializer configures the
  // registration for each entity.
  fun panelComponent() = Panel(registrationId)

  /** Makes the scene object of an entity's panel. */
  open fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject = {
    PanelSceneObject(scene, it, PanelConfigOptions())
  }
}

/**
 * A panel showing an inflated layout: [panelSetupWithRootView] gets the root view before it is put
 * into the panel's window.
 */
class LayoutXMLPanelRegistration(
    registrationId: Int,
    val layoutIdCreator: (Entity) -> Int,
    val settingsCreator: (Entity) -> UIPanelSettings,
    val panelSetupWithRootView: (View, PanelSceneObject, Entity) -> Unit = { _, _, _ -> },
) : PanelRegistration(registrationId) {
  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject = { entity ->
    val context = scene.activity
    val root = LayoutInflater.from(context).inflate(layoutIdCreator(entity), FrameLayout(context), false)
    PanelSceneObject(scene, entity, settingsCreator(entity).toPanelConfigOptions()).also {
      panelSetupWithRootView(root, it, entity)
      it.host(root)
    }
  }
}
