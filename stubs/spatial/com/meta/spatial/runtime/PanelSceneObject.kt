// Stand-in for the Meta Spatial SDK: panels, hosting their views in windows of the panel's size.
package com.meta.spatial.runtime

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import com.meta.spatial.core.Entity

enum class PanelShapeType {
  QUAD,
  CYLINDER,
  EQUIRECT,
}

enum class StereoMode {
  None,
  LeftRight,
  UpDown,
  MonoLeft,
  MonoUp,
}

/** The shown part of the panel's texture, in texture coordinates. */
data class Crop(val left: Float, val top: Float, val right: Float, val bottom: Float) {
  companion object {
    val NONE = Crop(0f, 0f, 1f, 1f)
  }
}

/** A panel's shape (sizes in metres), pixel size and stereo layout. */
data class PanelConfigOptions(
    val shapeType: PanelShapeType = PanelShapeType.QUAD,
    val width: Float = 1f,
    val height: Float = 1f,
    val radiusForCylinderOrSphere: Float = 0f,
    val layoutWidthInPx: Int = 1024,
    val layoutHeightInPx: Int = 1024,
    val stereoMode: StereoMode = StereoMode.None,
    val pivotOffsetWidth: Float = 0.5f,
    val pivotOffsetHeight: Float = 0.5f,
)

/** The panel's pixel surface; events go to the hosted view, if any. */
class PanelDisplay internal constructor(val widthInPx: Int, val heightInPx: Int, private val view: View?) {
  /** Hover and scroll events go to the view as generic motion, the others as touches. */
  fun dispatchEvent(event: MotionEvent, isHover: Boolean): Boolean =
      view?.let { if (isHover) it.dispatchGenericMotionEvent(event) else it.dispatchTouchEvent(event) } ?: false
}

/**
 * A panel. A view given to [host] lives in a window of the panel's pixel size, so it is attached,
 * laid out and drawable; [surface] is a real Surface for video.
 */
class PanelSceneObject(scene: Scene, entity: Entity, val config: PanelConfigOptions) :
    SceneObject(scene, null, "panel", entity) {
  private var width = config.layoutWidthInPx
  private var height = config.layoutHeightInPx
  var view: View? = null
    private set
  private var texture: SurfaceTexture? = null
  private var surface: Surface? = null

  fun display(): PanelDisplay? = if (destroyed) null else PanelDisplay(width, height, view)

  fun crop() = Crop.NONE

  fun panelShapeConfig(): PanelConfigOptions? = config

  fun surface(): Surface =
      surface ?: Surface(SurfaceTexture(0).also { texture = it; it.setDefaultBufferSize(width, height) }).also { surface = it }

  internal fun host(root: View) {
    view = root
    if (!visible) root.visibility = View.INVISIBLE
    scene.activity.windowManager.addView(root, params())
  }

  fun resize(widthInPx: Int, heightInPx: Int) {
    width = widthInPx
    height = heightInPx
    texture?.setDefaultBufferSize(width, height)
    view?.let { scene.activity.windowManager.updateViewLayout(it, params()) }
  }

  private fun params() =
      WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT)
          .apply { gravity = Gravity.TOP or Gravity.START }

  override fun setIsVisible(visible: Boolean) {
    super.setIsVisible(visible)
    view?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
  }

  override fun destroy() {
    view?.let { if (it.isAttachedToWindow) scene.activity.windowManager.removeViewImmediate(it) }
    surface?.release()
    texture?.release()
    super.destroy()
  }
}
