/*
 * Converts standard-encoded (sRGB) colour channels to linear values and provides stateless helpers
 * for resizing a panel by dragging a corner. The resize helpers share no state, and their inputs
 * and outputs line up. Cursor points come from ray–plane intersection, corner drag deltas become
 * target width and height, and those can be clamped to bounds, eased toward over frames and then
 * turned back into a scale. When the aspect ratio is preserved, aspectDimensions supplies the
 * reference ratio to the sizing, clamping and scale steps.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import kotlin.math.abs
import kotlin.math.exp

object MathUtils {
  fun standardToLinearFloat(standardFloat: Float): Float {
    // Piecewise sRGB decode: a linear segment near black, then a power curve, e.g. 0.5 gives
    // ((0.555/1.055)^2.4) ≈ 0.214.
    return if (standardFloat <= 0.04045f) {
      standardFloat / 12.92f
    } else {
      Math.pow(((standardFloat + 0.055f) / 1.055f).toDouble(), 2.4f.toDouble()).toFloat()
    }
  }

  fun standardToLinearRGBA(standardRGBA: Vector4): Vector4 {
    return Vector4(
        standardToLinearFloat(standardRGBA.x),
        standardToLinearFloat(standardRGBA.y),
        standardToLinearFloat(standardRGBA.z),
        standardRGBA.w,
    )
  }

  fun lerp(start: Float, end: Float, fraction: Float): Float = start + fraction * (end - start)

  object Resize {
    private const val MINIMUM_STEP_SIZE_METERS = 0.001f

    fun projectRayOntoPlane(
        rayOrigin: Vector3,
        rayDirection: Vector3,
        planePoint: Vector3,
        planeNormal: Vector3,
    ): Vector3? {
      // Dot product of direction and normal; t = ((planePoint - origin)·normal) /
      // (direction·normal).
      val denominator =
          rayDirection.x * planeNormal.x +
              rayDirection.y * planeNormal.y +
              rayDirection.z * planeNormal.z
      // Ray is (nearly) parallel to the plane
      if (abs(denominator) < 1e-4f) {
        return null
      }

      val pointVector = Vector3(
          planePoint.x - rayOrigin.x,
          planePoint.y - rayOrigin.y,
          planePoint.z - rayOrigin.z,
      )
      val t =
          (pointVector.x * planeNormal.x +
              pointVector.y * planeNormal.y +
              pointVector.z * planeNormal.z) / denominator
      // Intersection lies behind the ray origin
      if (t < 0f) {
        return null
      }

      val offset = Vector3(
          rayDirection.x * t,
          rayDirection.y * t,
          rayDirection.z * t,
      )
      return Vector3(
          rayOrigin.x + offset.x,
          rayOrigin.y + offset.y,
          rayOrigin.z + offset.z,
      )
    }

    fun calculateTargetDimensions(
        localDelta: Vector3,
        corner: HandleSegmentType,
        sensitivity: Float,
        baseDimensions: Vector2,
        startScale: Vector3,
        preserveAspectRatio: Boolean,
    ): Vector2 {
      // Flips the signs per corner so a positive value always means growth; e.g. for TOP_LEFT, a
      // drag of x = -0.1 becomes +0.1 wider. Any other segment type yields no change.
      val (deltaUxOutward, deltaUyOutward) =
          when (corner) {
            HandleSegmentType.RESIZE_CORNER_TOP_LEFT ->
                Pair(localDelta.x * -sensitivity, localDelta.y * sensitivity)
            HandleSegmentType.RESIZE_CORNER_TOP_RIGHT ->
                Pair(localDelta.x * sensitivity, localDelta.y * sensitivity)
            HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT ->
                Pair(localDelta.x * -sensitivity, localDelta.y * -sensitivity)
            HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT ->
                Pair(localDelta.x * sensitivity, localDelta.y * -sensitivity)
            else -> Pair(0f, 0f)
          }

      val widthStart = baseDimensions.x * startScale.x
      val heightStart = baseDimensions.y * startScale.y

      return if (preserveAspectRatio) {
        // Split the combined delta between width and height in proportion to the aspect ratio
        val combinedDelta = deltaUxOutward + deltaUyOutward
        val startAspect = aspectDimensions(baseDimensions, startScale)
        val denominator = 1f + (startAspect.x / startAspect.y)
        val widthDelta = (startAspect.x / startAspect.y) / denominator * combinedDelta
        val heightDelta = (1f / (1f + (startAspect.x / startAspect.y))) * combinedDelta
        Vector2(widthStart + widthDelta, heightStart + heightDelta)
      } else {
        Vector2(widthStart + deltaUxOutward, heightStart + deltaUyOutward)
      }
    }

    fun clampDimensionsToBounds(
        targetDimensions: Vector2,
        minDimensions: Vector2,
        maxDimensions: Vector2,
        aspectRatio: Float?,
        aspectDimensions: Vector2,
    ): Vector2 {
      val minW = minDimensions.x
      val maxW = maxDimensions.x
      val minH = minDimensions.y
      val maxH = maxDimensions.y

      if (aspectRatio != null) {
        // Averages the per-axis scale factors relative to aspectDimensions, then clamps that
        // single factor so both axes stay inside their bounds. Example: aspect 2×1, target 3×1
        // gives 1.25, with bounds [1, 2], producing 2.5×1.25. If the lower bound exceeds the
        // upper, the lower bound wins because maxOf is applied last.
        val scaleTarget =
            (targetDimensions.x / aspectDimensions.x + targetDimensions.y / aspectDimensions.y) / 2f
        val lowerBound = maxOf(minW / aspectDimensions.x, minH / aspectDimensions.y)
        val upperBound = minOf(maxW / aspectDimensions.x, maxH / aspectDimensions.y)
        val clampedScale = maxOf(lowerBound, minOf(upperBound, scaleTarget))
        return Vector2(aspectDimensions.x * clampedScale, aspectDimensions.y * clampedScale)
      }

      val clampedWidth = maxOf(minW, minOf(maxW, targetDimensions.x))
      val clampedHeight = maxOf(minH, minOf(maxH, targetDimensions.y))
      return Vector2(clampedWidth, clampedHeight)
    }

    fun applySmoothingToDimensions(
        targetDimensions: Vector2,
        currentSmoothedDimensions: Vector2,
        deltaTimeSeconds: Float,
        decayCoefficient: Float,
    ): Vector2 {
      // Exponential ease that does not depend on frame rate: with decay 10 and dt 0.1, the factor
      // is 1 - e^-1 ≈ 0.63 of the remaining gap.
      val smoothingFactor = 1f - exp(-decayCoefficient * deltaTimeSeconds)
      val smoothedX =
          calculateLazyDimension(
              targetDimensions.x, currentSmoothedDimensions.x, smoothingFactor)
      val smoothedY =
          calculateLazyDimension(
              targetDimensions.y, currentSmoothedDimensions.y, smoothingFactor)
      return Vector2(smoothedX, smoothedY)
    }

    fun calculateScaleFromDimensions(
        smoothedDimensions: Vector2,
        baseDimensions: Vector2,
        startScale: Vector3,
        preserveAspectRatio: Boolean,
    ): Vector3 {
      return if (preserveAspectRatio) {
        val startAspect = aspectDimensions(baseDimensions, startScale)
        // Re-fits the smoothed size to the start aspect by averaging the axis factors, then
        // divides by the base size. Example: base 1×0.5, start scale 2 and smoothed 2.1×1.05 give
        // a fit of 1.05 and a scale of 2.1 on both axes. Depth always keeps startScale.z.
        val fittedScale =
            (smoothedDimensions.x / startAspect.x + smoothedDimensions.y / startAspect.y) / 2f
        Vector3(
            startAspect.x * fittedScale / baseDimensions.x,
            startAspect.y * fittedScale / baseDimensions.y,
            startScale.z,
        )
      } else {
        Vector3(
            smoothedDimensions.x / baseDimensions.x,
            smoothedDimensions.y / baseDimensions.y,
            startScale.z,
        )
      }
    }

    fun aspectDimensions(baseDimensions: Vector2, startScale: Vector3): Vector2 {
      val startDimensions =
          Vector2(
              baseDimensions.x * startScale.x,
              baseDimensions.y * startScale.y,
          )
      // Falls back to the unscaled base when either scaled side is zero or negative, so ratios
      // computed from the result do not divide by zero.
      return if (startDimensions.x > 0f && startDimensions.y > 0f) {
        startDimensions
      } else {
        baseDimensions
      }
    }

    private fun calculateLazyDimension(
        target: Float,
        current: Float,
        smoothingFactor: Float,
    ): Float {
      val difference = target - current
      val step = difference * smoothingFactor

      // Enforce a minimum step size so the value doesn't creep towards the target forever
      val effectiveStep =
          when {
            // Example: a step of 0.00025 toward a target 0.0005 away is raised to 0.001, which
            // reaches or passes the target, so the value snaps to it below.
            step < 0f && step > -MINIMUM_STEP_SIZE_METERS -> -MINIMUM_STEP_SIZE_METERS
            step > 0f && step < MINIMUM_STEP_SIZE_METERS -> MINIMUM_STEP_SIZE_METERS
            else -> step
          }

      return when {
        // A zero step, from no difference or a zero smoothing factor, returns the target directly.
        effectiveStep == 0f -> target
        // Never overshoots: a step at least as large as the gap lands exactly on the target.
        abs(effectiveStep) >= abs(difference) -> target
        else -> current + effectiveStep
      }
    }
  }
}
