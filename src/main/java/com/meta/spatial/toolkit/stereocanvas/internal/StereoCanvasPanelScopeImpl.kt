package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.StereoCanvasLayout
import com.meta.spatial.toolkit.StereoCanvasPanelScope
import com.meta.spatial.toolkit.absoluteTransformAndScale
import com.meta.spatial.toolkit.scaleHierarchyApplied
import kotlin.math.abs

/** Implementation of [StereoCanvasPanelScope]. */
internal class StereoCanvasPanelScopeImpl(
    private val canvas: Canvas,
    private val viewport: StereoCanvasViewportInfo,
    scene: Scene,
    entity: Entity,
    override val panelWidthMeters: Float,
) : StereoCanvasPanelScope {

  private companion object {
    /**
     * Minimum content-side distance from eye used by [computeDisparityPx] to avoid
     * divide-by-near-zero when a drawer asks for `depth == panelDistanceMeters`.
     */
    const val MIN_CONTENT_DISTANCE_METERS: Float = 0.01f
  }

  override val perEyeWidthPx: Int = viewport.perEyeWidthPx
  override val perEyeHeightPx: Int = viewport.perEyeHeightPx
  override val layout: StereoCanvasLayout = viewport.layout

  // Rendered pose and scale of the panel entity.
  private val renderedTransform: Pair<Pose, Vector3> =
      entity.absoluteTransformAndScale(scaleHierarchyApplied())

  override val panelDistanceMeters: Float
  override val ipdMeters: Float

  // Private caches used by computeDisparityPx. Not part of the public contract.
  private val renderedWidthMeters: Float

  init {
    // Measured once at construction, so a scope reflects the viewer and panel pose at that moment.
    panelDistanceMeters = scene.viewerPose.t.distanceTo(renderedTransform.first.t)
    // abs keeps a mirrored (negative) scale from flipping the disparity sign, and a zero scale
    // gives zero disparity.
    renderedWidthMeters = panelWidthMeters * abs(renderedTransform.second.x)
    val offsets = scene.getEyeOffsets()
    // A zero or negative separation falls back to the default IPD.
    val eyeSep = offsets.second.x - offsets.first.x
    ipdMeters =
        if (eyeSep > 0f) eyeSep
        else StereoCanvasPanelScope.defaultStereoFallbackIpdMeters
  }

  override fun clear(color: Int) {
    // CLEAR wipes both eyes to transparent whatever was drawn before, and the fill is skipped for
    // 0 (transparent).
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    if (color != Color.TRANSPARENT) canvas.drawColor(color)
  }

  override fun drawFlat(draw: Canvas.() -> Unit) {
    drawToEye(viewport.leftEyeRect, 0f, draw)
    if (viewport.layout != StereoCanvasLayout.Mono) {
      drawToEye(viewport.rightEyeRect, 0f, draw)
    }
  }

  override fun drawStereo(depthOffsetMeters: Float, draw: Canvas.() -> Unit) {
    drawStereoRaw(computeDisparityPx(depthOffsetMeters), draw)
  }

  override fun drawStereoRaw(disparityPx: Float, draw: Canvas.() -> Unit) {
    if (viewport.layout == StereoCanvasLayout.Mono) {
      drawToEye(viewport.leftEyeRect, 0f, draw)
      return
    }
    // Each eye takes half of the disparity in opposite directions, so the total separation equals
    // disparityPx.
    val perEye = disparityPx / 2f
    drawToEye(viewport.leftEyeRect, perEye, draw)
    drawToEye(viewport.rightEyeRect, -perEye, draw)
  }

  /**
   * Disparity in pixels for content whose plane sits [depthOffsetMeters] in front of the rendered
   * panel:
   * ```
   *   d_render = I * V * depth / (D - depth)
   * ```
   * where
   * ```
   *   I = ipdMeters
   *   V = viewport.perEyeWidthPx / renderedWidthMeters  (pixels per world meter on the panel plane)
   *   D = panelDistanceMeters
   * ```
   *
   * **Positive disparity → content appears in front of the panel** (toward the viewer). The left
   * eye is drawn at `+disparity/2` and the right eye at `-disparity/2`.
   *
   * Returns 0 when [depthOffsetMeters] is 0, [renderedWidthMeters] is non-positive, or the result
   * would collapse content onto the viewer's eye (`D - depth < MIN_CONTENT_DISTANCE_METERS`).
   */
  private fun computeDisparityPx(depthOffsetMeters: Float): Float {
    if (depthOffsetMeters == 0f) return 0f
    if (renderedWidthMeters <= 0f) return 0f
    val contentDist = panelDistanceMeters - depthOffsetMeters
    // Content at or behind the eye would make the divisor zero or negative.
    if (contentDist < MIN_CONTENT_DISTANCE_METERS) return 0f
    val v = perEyeWidthPx.toFloat() / renderedWidthMeters
    // Example: I=0.064, 1000 px over 1 m (V=1000), D=2, depth=0.5 gives 0.064*0.5*1000/1.5 ≈ 21.3
    // px.
    return ipdMeters * depthOffsetMeters * v / contentDist
  }

  private fun drawToEye(eyeRect: Rect, shiftXPx: Float, draw: Canvas.() -> Unit) {
    // Restoring in finally stops one eye's clip and shift leaking into the other, even if draw
    // throws.
    val saveCount = canvas.save()
    try {
      canvas.clipRect(eyeRect)
      canvas.translate(eyeRect.left.toFloat() + shiftXPx, eyeRect.top.toFloat())
      canvas.draw()
    } finally {
      canvas.restoreToCount(saveCount)
    }
  }
}
