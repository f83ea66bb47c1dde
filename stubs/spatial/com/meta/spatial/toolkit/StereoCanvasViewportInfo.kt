// Stand-in for the Meta Spatial SDK (toolkit): where each eye's picture sits in a stereo canvas.
package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Rect
import com.meta.spatial.toolkit.StereoCanvasLayout

internal data class StereoCanvasViewportInfo(
    val perEyeWidthPx: Int,
    val perEyeHeightPx: Int,
    val layout: StereoCanvasLayout,
    val leftEyeRect: Rect,
    val rightEyeRect: Rect,
)
