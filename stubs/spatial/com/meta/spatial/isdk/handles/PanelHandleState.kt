// Stand-in for the Meta Spatial SDK (isdk): state of a panel's handles, their animations and
// the state machines that drive them.
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.isdk.IsdkPanelHandleHaptics
import com.meta.spatial.isdk.MathUtils
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset

/**
 * Holds the visual state of grab edges and resize corners, and the state machines that drive it.
 * processInput picks the focused source and the interaction state from a GrabbedInputSummary.
 * getTransitionActions turns a state change into 0.15-second ease-in-out-cubic animations that
 * start from the current value, except that Unhovered to Hovered records a hover start time and
 * leaves alpha unanimated. Grab-edge state is rebuilt as a copy at each step, while
 * ResizeCornerVisualState changes in place. Alpha, radius and thickness come from this enum's
 * ordinal, so its order sets them; for example, a grabbed corner's thickness is 0.004 + 0.002 × 2
 * = 0.008.
 */
enum class HandleInteractionState {
  Unhovered,
  Hovered,
  Grabbed,
}

enum class PendingUnhoverState {
  None,
  Waiting,
  ReadyToProcess,
}

enum class PanelHandleEasingType {
  EASE_IN_OUT_CUBIC,
}

/** An input source pointing at the panel: its hit [point], [degrabbed] after another took over. */
data class EmittingInputSource(val point: Vector3, val degrabbed: Boolean = false)

class GrabbedInputSummary(
    val emittingInputSources: MutableMap<Entity, EmittingInputSource> = LinkedHashMap(),
    var grabbingSource: Entity? = null,
)

/** Animates from [fromValue] to [toValue] over [duration] seconds, [delay] seconds after [startTime] (ms). */
data class PanelHandleAnimation(
    val startTime: Long,
    val duration: Float,
    val fromValue: Float,
    val toValue: Float,
    val easingType: PanelHandleEasingType,
    val delay: Float = 0f,
) {
  fun progress(time: Long): Float =
      if (duration <= 0f) 1f else (((time - startTime) / 1000f - delay) / duration).coerceIn(0f, 1f)

  fun isDone(time: Long) = progress(time) >= 1f

  fun valueAt(time: Long): Float {
    val p = progress(time)
    val e =
        when (easingType) {
          PanelHandleEasingType.EASE_IN_OUT_CUBIC ->
              if (p < 0.5f) 4f * p * p * p else 1f - (2f - 2f * p).let { it * it * it } / 2f
        }
    return MathUtils.lerp(fromValue, toValue, e)
  }
}

data class GrabbedVisualState(
    val interactionState: HandleInteractionState = HandleInteractionState.Unhovered,
    val focusedInputSource: Entity? = null,
    val highlightPos: Vector3? = null,
    val hoverStartTime: Long? = null,
    val preservedRelativeHighlightPos: Vector3? = null,
    val currentAlpha: Float = 0f,
    val currentOuterRadius: Float = 0f,
    val alphaAnimation: PanelHandleAnimation? = null,
    val radiusAnimation: PanelHandleAnimation? = null,
    val pendingUnhover: PendingUnhoverState = PendingUnhoverState.None,
    val pendingGrabbedSummary: GrabbedInputSummary? = null,
) {
  val isAnimating: Boolean
    get() = alphaAnimation != null || radiusAnimation != null

  /** Current values at [time]; finished animations are dropped. */
  fun evaluateAnimations(time: Long) =
      copy(
          currentAlpha = alphaAnimation?.valueAt(time) ?: currentAlpha,
          currentOuterRadius = radiusAnimation?.valueAt(time) ?: currentOuterRadius,
          alphaAnimation = alphaAnimation?.takeUnless { it.isDone(time) },
          radiusAnimation = radiusAnimation?.takeUnless { it.isDone(time) },
      )
}

class ResizeCornerVisualState {
  var interactionState = HandleInteractionState.Unhovered
  val hoveringInputSources = mutableSetOf<Entity>()
  var currentAlpha = IsdkPanelResizeCornerStateMachine.alpha(interactionState)
  var currentThickness = IsdkPanelResizeCornerStateMachine.thickness(interactionState)
  var alphaAnimation: PanelHandleAnimation? = null
  var thicknessAnimation: PanelHandleAnimation? = null

  val isAnimating: Boolean
    get() = alphaAnimation != null || thicknessAnimation != null

  fun evaluateAnimations(time: Long) {
    alphaAnimation?.let {
      currentAlpha = it.valueAt(time)
      if (it.isDone(time)) alphaAnimation = null
    }
    thicknessAnimation?.let {
      currentThickness = it.valueAt(time)
      if (it.isDone(time)) thicknessAnimation = null
    }
  }
}

data class TransitionContext(
    val currentTime: Long,
    val currentAlpha: Float,
    val currentOuterRadius: Float,
    val proposedHighlightPos: Vector3?,
    val panelAbsoluteTransform: Pose,
    val proposedFocusedInputSource: Entity?,
    val oldFocusedInputSource: Entity?,
)

data class ResizeCornerTransitionContext(
    val currentTime: Long,
    val currentAlpha: Float,
    val currentThickness: Float,
)

/** What the coordinator reads from the panel's components, in metres. */
data class PanelConfig(
    val outset: Vector4,
    val zOffset: Float,
    val color: Vector4,
    val scaleFactor: Vector2,
    val dimensions: Vector2,
    val localOffset: Vector2,
    val renderedScale: Vector3,
)

private const val ANIMATION_SECONDS = 0.15f

private fun animation(time: Long, from: Float, to: Float) =
    PanelHandleAnimation(time, ANIMATION_SECONDS, from, to, PanelHandleEasingType.EASE_IN_OUT_CUBIC)

/**
 * Grab edges: hidden when unhovered, faded in by the coordinator after a hover delay, full while
 * grabbed; grab and release play the sounds and haptics.
 */
object IsdkPanelHandleGrabStateMachine {
  data class InputResult(
      val interactionState: HandleInteractionState,
      val highlightPos: Vector3?,
      val focusedInputSource: Entity?,
  )

  /** [grabChanged]: true when a grab starts, false when it ends. */
  data class TransitionActions(
      val hoverStartTime: Long?,
      val preservedHighlightPos: Vector3?,
      val alphaAnimation: PanelHandleAnimation?,
      val radiusAnimation: PanelHandleAnimation?,
      val grabChanged: Boolean? = null,
  )

  private fun alpha(s: HandleInteractionState) = floatArrayOf(0f, 0.55f, 1f)[s.ordinal]

  private fun radius(s: HandleInteractionState) = floatArrayOf(0f, 0.05f, 0.08f)[s.ordinal]

  /** The grabbing source wins; else the focused source keeps focus while it still points here. */
  fun processInput(summary: GrabbedInputSummary, oldState: GrabbedVisualState): InputResult {
    val sources = summary.emittingInputSources
    val grabbing = summary.grabbingSource
    val focused =
        grabbing
            ?: oldState.focusedInputSource?.takeIf { sources[it]?.degrabbed == false }
            ?: sources.entries.firstOrNull { !it.value.degrabbed }?.key
    val state =
        when {
          grabbing != null -> HandleInteractionState.Grabbed
          focused != null -> HandleInteractionState.Hovered
          else -> HandleInteractionState.Unhovered
        }
    return InputResult(state, focused?.let { sources[it]?.point }, focused)
  }

  fun getTransitionActions(
      old: HandleInteractionState,
      new: HandleInteractionState,
      context: TransitionContext,
      oldState: GrabbedVisualState,
  ): TransitionActions {
    if (old == new) {
      return TransitionActions(oldState.hoverStartTime, oldState.preservedRelativeHighlightPos, null, null)
    }
    val t = context.currentTime
    val hoverStart = old == HandleInteractionState.Unhovered && new == HandleInteractionState.Hovered
    val grabbed = new == HandleInteractionState.Grabbed
    return TransitionActions(
        hoverStartTime = if (hoverStart) t else null,
        // Kept relative to the panel so the highlight follows the grabbed panel.
        preservedHighlightPos =
            if (grabbed) context.proposedHighlightPos?.let { context.panelAbsoluteTransform.inverse() * it }
            else null,
        alphaAnimation = if (hoverStart) null else animation(t, context.currentAlpha, alpha(new)),
        radiusAnimation = animation(t, context.currentOuterRadius, radius(new)),
        grabChanged = if (grabbed) true else if (old == HandleInteractionState.Grabbed) false else null,
    )
  }

  fun executeSideEffects(
      actions: TransitionActions,
      transitionContext: TransitionContext,
      scene: Scene,
      grabAudio: SceneAudioAsset,
      dropAudio: SceneAudioAsset,
  ) {
    val grabbed = actions.grabChanged ?: return
    scene.playSound(if (grabbed) grabAudio else dropAudio)
    val source =
        (if (grabbed) transitionContext.proposedFocusedInputSource else transitionContext.oldFocusedInputSource)
            ?: return
    if (grabbed) IsdkPanelHandleHaptics.playSelectHapticFeedback(scene.getSpatialInterface(), source)
    else IsdkPanelHandleHaptics.playReleaseHapticFeedback(scene.getSpatialInterface(), source)
  }
}

/** Resize corners: faint when unhovered, brighter and thicker when hovered and grabbed. */
object IsdkPanelResizeCornerStateMachine {
  data class TransitionActions(
      val alphaAnimation: PanelHandleAnimation?,
      val thicknessAnimation: PanelHandleAnimation?,
  )

  fun alpha(s: HandleInteractionState) = if (s == HandleInteractionState.Unhovered) 0.4f else 1f

  fun thickness(s: HandleInteractionState) = 0.004f + 0.002f * s.ordinal

  fun getTransitionActions(
      oldState: HandleInteractionState,
      newState: HandleInteractionState,
      context: ResizeCornerTransitionContext,
  ): TransitionActions =
      if (oldState == newState) TransitionActions(null, null)
      else
          TransitionActions(
              animation(context.currentTime, context.currentAlpha, alpha(newState)),
              animation(context.currentTime, context.currentThickness, thickness(newState)),
          )
}
