package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.isdk.HandleSegmentType
import com.meta.spatial.isdk.IsdkGrabbable
import com.meta.spatial.isdk.IsdkPanelDimensions
import com.meta.spatial.isdk.IsdkPanelGrabHandle
import com.meta.spatial.isdk.IsdkPanelHandleHaptics
import com.meta.spatial.isdk.IsdkPanelResize
import com.meta.spatial.isdk.MathUtils
import com.meta.spatial.isdk.resolveGrabSolver
import com.meta.spatial.isdk.toHandleSegmentType
import com.meta.spatial.runtime.GraphicsRuntimeName
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.MeshCollision
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Visible

/**
 * Manages the state and animations of the panel handles (resize corners, grab edges and grab
 * corners).
 *
 * This class delegates state transitions to state machines and applies the resulting visual
 * updates to the scene once per frame.
 *
 * - [processGrabInput] → sets [PendingUnhoverState.Waiting] when transitioning from
 *   Grabbed→Unhovered. Processing is deferred to [tick].
 * - [processResizeStateChange] → runs the corner state machine for a resize corner. Called by
 *   [processResizeHover] and [processResizeGrab].
 * - [processResizeHover] and [processResizeGrab] → translate hover/grab input into the new
 *   interaction state for [processResizeStateChange].
 */
class IsdkPanelHandleCoordinator(
    private val panelEntity: Entity,
    private val grabbableEdgeMesh: SceneMesh,
    private val grabbableCornerMesh: SceneMesh,
    private val resizeCornerMesh: SceneMesh,
    private val scene: Scene,
    private val grabAudio: SceneAudioAsset,
    private val dropAudio: SceneAudioAsset,
) {
  /**
   * Evaluated once, on first use. When true, cursor positions sent to shaders have z negated.
   */
  private val needsZFlip: Boolean by lazy { scene.getRuntimeName() == GraphicsRuntimeName.MHE }

  // Cached configuration read from ECS
  private lateinit var currentConfig: PanelConfig
  private var isGrabbable = false
  private var isResize = false
  private var previousActiveResizeCorner: HandleSegmentType? = null

  private var isVisible = true

  // Scene objects for the handle segments created so far
  private val trackedSegments = mutableMapOf<HandleSegmentType, SegmentData>()

  /**
   * This stays an identity Pose until updatePanelAbsoluteTransform is called. All segment
   * placement uses it.
   */
  private var panelAbsoluteTransform = Pose()

  /**
   * The panel's rendered scale, initialized from the [Scale] component and updated by
   * [updatePanelAbsoluteTransform].
   */
  private var renderedPanelScale = panelEntity.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)

  /** True if any handle animation (grab/hover or resize) is in progress. */
  val isAnimating: Boolean
    get() = grabbedState.isAnimating || resizeCornerStates.values.any { it.isAnimating }

  // -- Grab Edge State --
  private var grabbedState = GrabbedVisualState()

  /**
   * True for both Waiting and ReadyToProcess.
   */
  val isPendingUnhover: Boolean
    get() = grabbedState.pendingUnhover != PendingUnhoverState.None

  // -- Corner States --
  private val resizeCornerStates =
      HandleSegmentType.getResizeCorners()
          .associateWith { ResizeCornerVisualState() }
          .toMutableMap()

  /** Internal data for a tracked scene object and its geometric state. */
  private data class SegmentData(
      val sceneObject: SceneObject,
      var calculatedSize: Vector2 = Vector2(0f, 0f),
      var calculatedOffset: Vector3 = Vector3(0f, 0f, 0f),
  )

  /**
   * This init block must stay below grabbedState, resizeCornerStates and trackedSegments.
   * updateFromComponents reads them, and Kotlin initializes properties in declaration order.
   */
  init {
    // Read initial state from ECS
    updateFromComponents()
  }

  /** Reads current configuration and state from ECS components and repositions the handles. */
  fun updateFromComponents() {
    val handleComp =
        panelEntity.tryGetComponent<IsdkPanelGrabHandle>() ?: IsdkPanelGrabHandle()
    val dimsComp =
        panelEntity.tryGetComponent<IsdkPanelDimensions>() ?: IsdkPanelDimensions()
    val visibleComp = panelEntity.tryGetComponent<Visible>()
    val hittableComp = panelEntity.tryGetComponent<Hittable>()
    val grabbableComp = resolveGrabSolver(panelEntity)?.tryGetComponent<IsdkGrabbable>()
    // With no grab solver or no IsdkGrabbable, the panel counts as not grabbable.
    val isEnabledGrabbable = grabbableComp?.enabled ?: false
    val resizeComp = panelEntity.tryGetComponent<IsdkPanelResize>()
    val isResizable = resizeComp?.enabled ?: false

    val newConfig =
        PanelConfig(
            outset = handleComp.outset,
            zOffset = handleComp.zOffset,
            color = handleComp.color,
            scaleFactor = handleComp.scaleFactor,
            dimensions = dimsComp.dimensions,
            localOffset = dimsComp.localOffset,
            renderedScale = renderedPanelScale,
        )

    // -- Visibility Checks --
    // Visibility of handles requires multiple states to be visible:
    // - [Visible] to be visible.
    // - [Hittable] to not be NoCollision.
    val newVisibility = (visibleComp?.isVisible ?: true) && (hittableComp?.hittable != MeshCollision.NoCollision)
    // On the first call, setVisible may create segments before currentConfig is assigned. It only
    // creates and shows objects; their geometry is set by repositionSegments at the end of this
    // method.
    setVisible(newVisibility, isEnabledGrabbable, isResizable)

    // -- Resize corner eligibility --
    // Convert ResizeCornerState to HandleSegmentType (internal).
    val newActiveResizeCorner = resizeComp?.activeResizeCorner?.toHandleSegmentType()
    // Release the old corner before grabbing the new one. On release, a corner returns to Hovered
    // or Unhovered depending on which sources still hover it.
    if (newActiveResizeCorner != previousActiveResizeCorner) {
      val currentTime = System.currentTimeMillis()

      // Release the previously grabbed corner.
      if (previousActiveResizeCorner != null) {
        // The !! is needed because a mutable property cannot be smart-cast, even after the null
        // check.
        processResizeGrab(previousActiveResizeCorner!!, false, currentTime)
      }
      // Transition the incoming corner to grabbed.
      if (newActiveResizeCorner != null) {
        processResizeGrab(newActiveResizeCorner, true, currentTime)
      }
      previousActiveResizeCorner = newActiveResizeCorner
    }

    // -- Handle Appearance/Geometry --
    if (!this::currentConfig.isInitialized || newConfig != currentConfig) {
      // currentConfig must be assigned on the first call, before repositionSegments reads it.
      currentConfig = newConfig
    }
    // Recalculate geometry and apply transforms for all tracked segments.
    repositionSegments()
  }

  /**
   * Processes a single frame of input to determine the panel's grab state and trigger side effects
   * (e.g. audio, haptics).
   *
   * If transitioning from Grabbed→Unhovered for the first time, the input is stored and the
   * unhover is deferred to [tick]. Otherwise the grab state machine runs and the state is updated.
   */
  fun processGrabInput(grabbedSummary: GrabbedInputSummary) {
    val oldState = grabbedState
    val currentTime = System.currentTimeMillis()

    // 1. Run the grab edge state machine, which determines the new highlight position and focused
    // input.
    val result = IsdkPanelHandleGrabStateMachine.processInput(grabbedSummary, oldState)

    // 2. Check if the grab action should be deferred to the next state
    if (shouldDeferGrabbedToUnhover(oldState, result.interactionState)) {
      // The first Grabbed→Unhovered result is not applied: interactionState stays Grabbed and only
      // the summary is stored. If another input arrives before the deferral completes,
      // pendingUnhover is no longer None, so that input is processed at once and clears the
      // pending state.
      grabbedState =
          oldState.copy(
              pendingUnhover = PendingUnhoverState.Waiting, pendingGrabbedSummary = grabbedSummary)
      return
    }

    // 3. Process animation and side effects.
    val transitionContext =
        TransitionContext(
            currentTime = currentTime,
            currentAlpha = oldState.currentAlpha,
            currentOuterRadius = oldState.currentOuterRadius,
            proposedHighlightPos = result.highlightPos,
            panelAbsoluteTransform = panelAbsoluteTransform,
            proposedFocusedInputSource = result.focusedInputSource,
            oldFocusedInputSource = oldState.focusedInputSource,
        )

    // The context carries the old displayed alpha and radius. In step 5, a null animation keeps
    // the old one running rather than stopping it.
    val actions =
        IsdkPanelHandleGrabStateMachine.getTransitionActions(
            old = oldState.interactionState,
            new = result.interactionState,
            context = transitionContext,
            oldState = oldState,
        )

    // 4. Execute side effects like playing audio, and feedback.
    IsdkPanelHandleGrabStateMachine.executeSideEffects(
        actions = actions,
        transitionContext = transitionContext,
        scene = scene,
        grabAudio = grabAudio,
        dropAudio = dropAudio,
    )

    // 5. Update and store the resulting state from the state machine.
    grabbedState =
        GrabbedVisualState(
            interactionState = result.interactionState,
            focusedInputSource = result.focusedInputSource,
            highlightPos = result.highlightPos,
            hoverStartTime = actions.hoverStartTime,
            preservedRelativeHighlightPos = actions.preservedHighlightPos,
            currentAlpha = oldState.currentAlpha,
            currentOuterRadius = oldState.currentOuterRadius,
            alphaAnimation = actions.alphaAnimation ?: oldState.alphaAnimation,
            radiusAnimation = actions.radiusAnimation ?: oldState.radiusAnimation,
            pendingUnhover = PendingUnhoverState.None,
            pendingGrabbedSummary = null,
        )
  }

  /**
   * Check if the grab input should be deferred.
   *
   * True when transitioning from Grabbed→Unhovered for the first time (pendingUnhover == None);
   * the stored input is then processed later from [tick].
   */
  private fun shouldDeferGrabbedToUnhover(
      oldState: GrabbedVisualState,
      newInteractionState: HandleInteractionState
  ): Boolean =
      oldState.interactionState == HandleInteractionState.Grabbed &&
          newInteractionState == HandleInteractionState.Unhovered &&
          oldState.pendingUnhover == PendingUnhoverState.None

  /**
   * Tracks the input sources hovering a resize corner and updates the corner's interaction state
   * via [processResizeStateChange].
   */
  internal fun processResizeHover(
      segmentType: HandleSegmentType,
      isHovered: Boolean,
      currentTime: Long,
      sourceOfInput: Entity,
  ) {
    // Non-resize segments and corners without state are ignored.
    if (!segmentType.isResizeCorner) return
    val state = resizeCornerStates[segmentType] ?: return

    val wasEmpty = state.hoveringInputSources.isEmpty()
    if (isHovered) state.hoveringInputSources.add(sourceOfInput)
    else state.hoveringInputSources.remove(sourceOfInput)

    val isNowEmpty = state.hoveringInputSources.isEmpty()

    // Don't overwrite grabbed state.
    if (state.interactionState != HandleInteractionState.Grabbed) {
      // Hover changes are still recorded while a corner is Grabbed, so processResizeGrab can pick
      // Hovered or Unhovered correctly on release.
      val newInteractionState = if (!isNowEmpty) HandleInteractionState.Hovered else HandleInteractionState.Unhovered

      // Fire hover haptic on transition to hovered.
      if (wasEmpty && !isNowEmpty) {
        IsdkPanelHandleHaptics.playHoverHapticFeedback(scene.getSpatialInterface(), sourceOfInput)
      }

      processResizeStateChange(segmentType, newInteractionState, currentTime)
    }
  }

  internal fun processResizeGrab(
      segmentType: HandleSegmentType,
      isGrabbed: Boolean,
      currentTime: Long,
  ) {
    if (!segmentType.isResizeCorner) return
    val state = resizeCornerStates[segmentType] ?: return

    // Calculate new state based on current hovering sources and grab state.
    val newInteractionState =
        if (isGrabbed) {
          HandleInteractionState.Grabbed
        } else {
          // On release, a corner still hovered returns to Hovered rather than Unhovered.
          if (state.hoveringInputSources.isNotEmpty()) {
            HandleInteractionState.Hovered
          } else {
            HandleInteractionState.Unhovered
          }
        }
    processResizeStateChange(segmentType, newInteractionState, currentTime)
  }

  /**
   * Updates the interaction state and runs the state machine, which are used to determine the
   * shader values for the given corner. Mutates [resizeCornerStates] directly — does not return
   * the modified state.
   */
  internal fun processResizeStateChange(
      segmentType: HandleSegmentType,
      newInteractionState: HandleInteractionState,
      currentTime: Long
  ) {
    if (!segmentType.isResizeCorner) return
    val state = resizeCornerStates[segmentType] ?: return

    // Only process if the state has changed.
    if (state.interactionState == newInteractionState) return

    // Start from the currently displayed alpha and thickness, so an interrupted animation
    // continues without a jump.
    val context =
        ResizeCornerTransitionContext(
            currentTime = currentTime,
            currentAlpha = state.currentAlpha,
            currentThickness = state.currentThickness,
        )

    val actions =
        IsdkPanelResizeCornerStateMachine.getTransitionActions(
            oldState = state.interactionState,
            newState = newInteractionState,
            context = context,
        )

    state.interactionState = newInteractionState

    // A null action leaves the running animation in place. Only the state machine decides whether
    // to replace it.
    actions.alphaAnimation?.let { state.alphaAnimation = it }
    actions.thicknessAnimation?.let { state.thicknessAnimation = it }
  }

  /**
   * Called every frame to evaluate active animations and apply updated values to the scene.
   *
   * If a grab input was deferred, it is processed here one frame later.
   */
  fun tick(currentTime: Long) {
    // 1. Handle deferred grab input.
    when (grabbedState.pendingUnhover) {
      // A deferred unhover spends one tick in Waiting. The stored summary is replayed on the
      // following tick, so it is applied on the second tick after deferral at the earliest.
      PendingUnhoverState.Waiting -> {
        grabbedState =
            grabbedState.copy(
                pendingUnhover = PendingUnhoverState.ReadyToProcess,
            )
      }
      PendingUnhoverState.ReadyToProcess -> {
        // Replaying through processGrabInput with ReadyToProcess set bypasses the deferral check.
        // The result is then stored with pendingUnhover reset to None.
        grabbedState.pendingGrabbedSummary?.let { processGrabInput(it) }
      }
      PendingUnhoverState.None -> {
        // Nothing pending.
      }
    }

    // 2. Run the grab edge hover animation — fade to hover-dim after hover delay.
    grabbedState.hoverStartTime?.let { startTime ->
      val HOVER_DELAY_MS = 150L
      // Example: hoverStartTime 1000 with HOVER_DELAY_MS 150. A tick at 1149 does nothing; a tick
      // at 1150 starts the fade to 0.55.
      val elapsed = currentTime - startTime
      if (elapsed >= HOVER_DELAY_MS) {
        val hoverAlphaAnim =
            PanelHandleAnimation(
                startTime = currentTime,
                duration = 0.2f,
                fromValue = grabbedState.currentAlpha,
                toValue = 0.55f,
                easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
                if (grabbedState.currentAlpha == 0f) 0.1f else 0f,
            )

        // Clearing hoverStartTime below makes this haptic fire once per hover start.
        grabbedState.focusedInputSource?.let { inputSource ->
          IsdkPanelHandleHaptics.playHoverHapticFeedback(scene.getSpatialInterface(), inputSource)
        }

        // Clear the hover start time so the hover animation starts only once.
        grabbedState = grabbedState.copy(
            hoverStartTime = null,
            alphaAnimation = hoverAlphaAnim,
        )
      }
    }

    // 3. Generic animation evaluation for both grab edge and corners.
    grabbedState = grabbedState.evaluateAnimations(currentTime)
    // Corner states are mutated in place, while grabbedState is an immutable copy that must be
    // reassigned.
    for (corner in resizeCornerStates.values) corner.evaluateAnimations(currentTime)

    // 4. Apply resulting values to shader uniforms.
    updateHandleShaders()
  }

  fun updateHandleShaders() {
    // This is public and may run before any config exists; it does nothing until then.
    if (!this::currentConfig.isInitialized) return

    // -- Cursor/Highlight Position --
    val cursorPos =
        grabbedState.preservedRelativeHighlightPos?.let {
          // A preserved position is panel-local. It is mapped through the current pose so the
          // highlight follows a moving panel. It takes priority over highlightPos; if both are
          // null, the cursor is disabled.
          val t = panelAbsoluteTransform.q.times(it).plus(panelAbsoluteTransform.t)
          // On the MHE runtime, z is negated before the position reaches the shader.
          if (needsZFlip) Vector3(t.x, t.y, -t.z) else t
        }
            ?: grabbedState.highlightPos?.let { if (needsZFlip) Vector3(it.x, it.y, -it.z) else it }

    // -- Apply shader uniforms to all tracked segments --
    trackedSegments.forEach { (type, data) ->
      val materials = data.sceneObject.getMaterials()
      // Segments without materials receive no uniforms.
      if (materials.isNullOrEmpty()) return@forEach
      val mat = materials[0]

      if (type.isResizeCorner) {
        // Resize corner shader uniforms.
        val state = resizeCornerStates[type] ?: return@forEach
        // Animated alpha is multiplied by the configured color alpha. Example: 0.55 × 0.8 = 0.44.
        // The color is converted from standard to linear RGBA before upload.
        val alpha = state.currentAlpha * currentConfig.color.w
        val colorFactor =
            Vector4(currentConfig.color.x, currentConfig.color.y, currentConfig.color.z, alpha)
        val thickness = state.currentThickness

        mat.setAttribute(
            "color",
            MathUtils.standardToLinearRGBA(colorFactor),
        )
        // The shader receives thickness as a ratio to 0.004. Example: 0.006 becomes 1.5.
        mat.setAttribute(
            "thickness",
            Vector4(
                thickness / 0.004f,
                0f,
                0f,
                0f,
            ),
        )
      } else {
        // Grab edge and grab corner shader uniforms.
        val currentOuterRadius = grabbedState.currentOuterRadius
        val alpha = grabbedState.currentAlpha * currentConfig.color.w
        val colorFactor =
            Vector4(currentConfig.color.x, currentConfig.color.y, currentConfig.color.z, alpha)

        // position.w = 1.0 enables cursor effects, 0.0 disables them.
        val cursorPositionValue =
            cursorPos?.let { Vector4(it.x, it.y, it.z, 1f) } ?: Vector4(0f, 0f, 0f, 0f)

        // The x component is always 0; only radius and scale vary.
        val highlightParams =
            Vector4(0f, currentOuterRadius, currentConfig.scaleFactor.x, currentConfig.scaleFactor.y)
        mat.setAttribute(
            "colorFactor",
            MathUtils.standardToLinearRGBA(colorFactor),
        )
        mat.setAttribute("cursorState", cursorPositionValue)
        mat.setAttribute("highlightParams", highlightParams)

        // fadeParams only applies to grab edges.
        if (type.isGrabEdge) {
          val fadeParams =
              if (isResize) {
                val isHor = type.isHorizontalEdge
                val edgeDim = if (isHor) data.calculatedSize.x else data.calculatedSize.y
                val segmentDimScale =
                    if (isHor) currentConfig.scaleFactor.x else currentConfig.scaleFactor.y
                // Example: a horizontal edge 0.5 long with scale 1 gives fadeParams (0.11, 0.08,
                // 1, 1). Without resize mode, all zeros are sent.
                val diameterProportion =
                    0.055f *
                        segmentDimScale /
                        edgeDim
                Vector4(
                    diameterProportion,
                    segmentDimScale *
                        0.04f /
                        edgeDim,
                    if (isHor) 1f else 0f,
                    1f,
                )
              } else {
                Vector4(0f, 0f, 0f, 0f)
              }
          mat.setAttribute("fadeParams", fadeParams)
        }
      }
    }
  }

  /**
   * Called when the panel's absolute transform or rendered scale changes. A scale change
   * recalculates the segment geometry; a pose change only reapplies the segment transforms.
   */
  fun updatePanelAbsoluteTransform(absoluteTransform: Pose, renderedScale: Vector3) {
    val poseChanged = panelAbsoluteTransform != absoluteTransform
    panelAbsoluteTransform = absoluteTransform

    val scaleChanged = renderedScale != renderedPanelScale
    renderedPanelScale = renderedScale

    // If rendered scale changed, also update cached config so the geometry uses the new scale.
    if (scaleChanged) {
      // currentConfig is always set here because init runs updateFromComponents.
      currentConfig = currentConfig.copy(renderedScale = renderedScale)
      // repositionSegments also reapplies transforms, so the pose change is covered too.
      repositionSegments()
    } else if (poseChanged) {
      applySegmentTransforms()
    }
  }

  /**
   * Only tracked segments get geometry. Segments created later remain zero-sized until this runs
   * again.
   */
  private fun repositionSegments() {
    // Update the geometry cache for all segments currently being tracked.
    IsdkPanelHandleGeometry.calculateGeometryForSegments(trackedSegments.keys, currentConfig)
        .forEach { (type, geometry) ->
          trackedSegments[type]?.apply {
            calculatedSize = geometry.size
            calculatedOffset = geometry.offset
          }
        }
    applySegmentTransforms()
  }

  /** Applies calculated size and local offset to the SceneObjects' transforms. */
  private fun applySegmentTransforms() {
    // Each local offset is rotated by the panel orientation, then translated. The scale's z stays
    // 1.
    trackedSegments.forEach { (_, data) ->
      val finalOffset =
          panelAbsoluteTransform.q.times(data.calculatedOffset).plus(panelAbsoluteTransform.t)
      data.sceneObject.setPosition(finalOffset)
      data.sceneObject.setRotationQuat(panelAbsoluteTransform.q)
      data.sceneObject.setScale(Vector3(data.calculatedSize.x, data.calculatedSize.y, 1f))
    }
  }

  /**
   * Updates visibility based on current state. Creates SceneObjects for visible types on-demand
   * if they don't already exist.
   */
  private fun setVisible(newVisibility: Boolean, newGrabbable: Boolean, newResize: Boolean) {
    // Segments are created or re-shown only when one of the three flags changes. Hidden segments
    // are kept, not destroyed.
    if (newVisibility == isVisible && newGrabbable == isGrabbable && newResize == isResize) return
    isVisible = newVisibility
    isGrabbable = newGrabbable
    isResize = newResize
    val visibleTypes = getVisibleSegments()

    for (type in HandleSegmentType.entries) {
      val isTypeVisible = type in visibleTypes
      // A new segment starts with zero size and offset until the next repositionSegments.
      if (isTypeVisible && !trackedSegments.containsKey(type)) createTrackedSegment(type)
      trackedSegments[type]?.sceneObject?.setIsVisible(isTypeVisible)
    }
  }

  /** The composition of panel segment types, given existing component flags. */
  private fun getVisibleSegments(): Set<HandleSegmentType> {
    // Hiding visibility shortcuts everything before reading the other flags.
    if (!isVisible) return emptySet()

    val segments = mutableSetOf<HandleSegmentType>()
    // When both grab and resize are enabled, edges plus resize corners are shown, and grab corners
    // are left out.
    if (isGrabbable) segments.addAll(HandleSegmentType.getGrabEdges())
    if (isResize) segments.addAll(HandleSegmentType.getResizeCorners())
    // When both modes overlap, let resize corners take priority.
    if (isGrabbable && !isResize) segments.addAll(HandleSegmentType.getGrabCorners())

    return segments
  }

  private fun createTrackedSegment(segmentType: HandleSegmentType) {
    val mesh =
        when {
          segmentType.isGrabEdge -> grabbableEdgeMesh
          segmentType.isGrabCorner -> grabbableCornerMesh
          else -> resizeCornerMesh
        }
    // The scene object is named after the enum constant.
    val sceneObject = SceneObject(scene, mesh, segmentType.name, null)
    trackedSegments[segmentType] = SegmentData(sceneObject)
  }

  /**
   * Returns the current world-space pose and size for the given handle segment, or null if it is
   * not tracked. Pose is the segment's absolute transform; size is the calculated size (x,y).
   */
  fun segmentPlacement(segmentType: HandleSegmentType): Pair<Pose, Vector2>? {
    // Uses the same transform as applySegmentTransforms. Returns null for types never made
    // visible.
    val data = trackedSegments[segmentType] ?: return null
    val absolutePosition = panelAbsoluteTransform.q.times(data.calculatedOffset).plus(panelAbsoluteTransform.t)
    val pose = Pose(absolutePosition, panelAbsoluteTransform.q)
    return Pair(pose, data.calculatedSize)
  }

  /** Cleans up all tracked SceneObjects. */
  fun destroy() {
    // After this, segmentPlacement returns null for every type.
    trackedSegments.values.forEach { it.sceneObject.destroy() }
    trackedSegments.clear()
  }
}
