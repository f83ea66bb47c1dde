// Stand-in for the Meta Spatial SDK (toolkit): the drawing scope of a stereo canvas panel.
package com.meta.spatial.toolkit

import android.graphics.Canvas
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

/** How the two eyes share the panel's buffer. */
enum class StereoCanvasLayout {
  Mono,
  SideBySide,
  TopBottom,
}

/** Draws into one frame of a stereo canvas panel, per eye or for both. */
interface StereoCanvasPanelScope {
  val panelWidthMeters: Float
  val perEyeWidthPx: Int
  val perEyeHeightPx: Int
  val layout: StereoCanvasLayout
  val panelDistanceMeters: Float
  val ipdMeters: Float

  /** Clears both eyes to [color] (ARGB; 0 leaves them transparent). */
  fun clear(color: Int)

  /** Draws the same picture, unshifted, for each eye. */
  fun drawFlat(draw: Canvas.() -> Unit)

  /** Draws content [depthOffsetMeters] in front of the panel. */
  fun drawStereo(depthOffsetMeters: Float, draw: Canvas.() -> Unit)

  /** Draws with an explicit horizontal disparity between the eyes. */
  fun drawStereoRaw(disparityPx: Float, draw: Canvas.() -> Unit)

  companion object {
    /** IPD used when the scene reports no eye separation. */
    const val defaultStereoFallbackIpdMeters: Float = 0.063f
  }
}

fun Entity.absoluteTransformAndScale(applyScale: Boolean): Pair<Pose, Vector3> =
    absoluteTransformAndScale(this, applyScale)
