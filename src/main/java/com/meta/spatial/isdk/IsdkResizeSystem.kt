package com.meta.spatial.isdk

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.Crop
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SortOrder
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.ScaleSystem
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.TickTransformSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.getAbsoluteScaledTransform
import com.meta.spatial.toolkit.getAbsoluteTransform
import kotlin.math.min

/**
 * Handles the logic for resizing panels by dragging their corners
 */
class IsdkResizeSystem() : SystemBase() {

  private var isInitialized = false
  private var isdkSystem: IsdkSystem? = null
  private var panelSegmentTypeDecoratorId: Long? = null
  private var grabAudio: SceneAudioAsset? = null
  private var dropAudio: SceneAudioAsset? = null
  private var resizeCoverMaterial: SceneMaterial? = null
  private var resizeCoverMesh: SceneMesh? = null

  // Internal classes for state management
  private data class ResizeDragState(
      var targetDimensions: Vector2 = Vector2(0f, 0f),
      var computedDimensions: Vector2 = Vector2(0f, 0f),
      var computedScale: Vector3 = Vector3(1f, 1f, 1f),
      var lastUpdateTimeMillis: Long = 0L,
  )

  private data class ResizeSession(
      val corner: HandleSegmentType,
      val interactorEntity: Entity,
      val isController: Boolean,
      val resizeMode: ResizeMode,
      val startSnapshot: ResizeStartSnapshot,
      val dragState: ResizeDragState,
      val panelSceneObject: SceneObject,
      val meshOverlay: SceneObject?,
      val relayoutResources: RelayoutRenderingResources?,
  )

  // Active resize sessions: panel entity -> session (1-to-1 relationship)
  private val activeResizes = mutableMapOf<Entity, ResizeSession>()

  // Observer handles for entities using PanelResize
  private val panelObserverHandles =
      mutableMapOf<Entity, IsdkSystem.InteractableObserverHandle>()

  // Resize cover placements: panel entity -> (pose: Pose, dimensions: Vector2)
  private val coverPlacements = mutableMapOf<Entity, Pair<Pose, Vector2>>()

  /**
   * Setup runs once, on the first tick. Per-frame order matters: sessions are updated before
   * controller releases are polled, so a released panel gets its last drag update before endResize
   * finalizes it.
   */
  override fun execute() {
    if (!isInitialized) {
      initializeAssets()
      isdkSystem = systemManager.tryFindSystem<IsdkSystem>()
      isInitialized = true
    }
    updateObservers()
    processActiveResizes()
    pollControllerEndResize()
  }

  /**
   * Registers a panel with IsdkSystem and sets up an observer for resize interactions.
   * Called when a panel's PanelResize component changes.
   */
  private fun updateObservers() {
    val isdkSystem = this.isdkSystem ?: return

    // Only entities with both components, and one of them changed this frame, are re-checked.
    // Toggling enabled therefore takes effect on the next change, not every frame.
    Query.where { has(IsdkPanelResize.id, IsdkPanelDimensions.id) and changed(IsdkPanelResize.id, IsdkPanelDimensions.id) }.eval().forEach {
        entity: Entity ->
      val resize = entity.tryGetComponent<IsdkPanelResize>()

      // A missing component or enabled == false drops the observer, and later pointer events for
      // the panel stop arriving.
      if (resize?.enabled == true) {
        // Create observer if it doesn't exist
        if (!panelObserverHandles.containsKey(entity)) {
          val handle =
              isdkSystem.registerInteractableObserver(entity) { event ->
                processPointerEvent(entity, event)
              }
          panelObserverHandles[entity] = handle
        }
      } else {
        // Remove observer
        panelObserverHandles.remove(entity)?.let { isdkSystem.unregisterInteractableObserver(it) }
      }
    }
  }

  /**
   * Processes pointer events to determine which handle is hovered. Also handles
   * trigger presses for starting/ending resize sessions.
   */
  private fun processPointerEvent(panelEntity: Entity, event: PointerEvent) {
    // Extract hovered handle from event decorator
    val hoveredHandle = getSegmentTypeFromEvent(event)
    val session = activeResizes[panelEntity]

    val isEndEvent =
        event.type == PointerEventType.Unselect.id || event.type == PointerEventType.Cancel.id
    val isSessionInteractor = session != null && session.interactorEntity == event.source

    // Only corner handles start a session. Events off the corners can still end one, but only when
    // they come from the interactor that owns it.
    if (hoveredHandle != null && hoveredHandle.isResizeCorner()) {
      val resize = panelEntity.tryGetComponent<IsdkPanelResize>()
      if (resize?.enabled != true) return

      // Check if target matches session interactor (if session is active, we only accept updates from same source)
      if (session != null && session.interactorEntity != event.source) {
        return
      }

      val controller = event.source.tryGetComponent<Controller>()
      val isController = controller?.type == ControllerType.CONTROLLER

      // Controllers start on the trigger's press edge rather than on Select. They are ended by
      // pollControllerEndResize, not by pointer events.
      if (isController && controller != null && isControllerTriggerJustPressed(controller)) {
        beginResize(panelEntity, hoveredHandle, event.hitInfo.point, resize, event.source)
      } else if (!isController && event.type == PointerEventType.Select.id) {
        beginResize(panelEntity, hoveredHandle, event.hitInfo.point, resize, event.source)
      } else if (!isController && isEndEvent) {
        // Fallback for hand/ray interactions if Select/Unselect events are used to end resize
        endResize(panelEntity)
      }
    } else if (isEndEvent && isSessionInteractor) {
      endResize(panelEntity)
    }
  }

  /** Extracts the hovered handle from pointer event decorator. */
  private fun getSegmentTypeFromEvent(event: PointerEvent): HandleSegmentType? {
    val isdkSystem = this.isdkSystem ?: return null

    // The id is cached only once the lookup returns a value. A null result leaves the field null,
    // so the lookup is retried on the next event.
    val decoratorId =
        panelSegmentTypeDecoratorId
            ?: isdkSystem.getEventDecoratorId("panelSegmentType").also {
              panelSegmentTypeDecoratorId = it
            }

    val typeCode = decoratorId?.let { isdkSystem.getEventDecoratorValueLong(event, it) }
    // The decorator value is used as an enum ordinal, so it relies on HandleSegmentType's
    // declaration order. An out-of-range code gives null and counts as no handle.
    return typeCode?.let { HandleSegmentType.entries.getOrNull(it.toInt()) }
  }

  /**
   * True when a ScaleSystem is present but TickTransformSystem does not apply scale, so the scale
   * has to be pushed to the panel layer directly.
   */
  private val useLayerScale: Boolean
    get() = systemManager.tryFindSystem<ScaleSystem>() != null && systemManager.tryFindSystem<TickTransformSystem>()?.applyScale != true

  /**
   * Begins an active resize session when the user selects a resize corner.
   * Captures start state and creates the resize cover overlay.
   */
  private fun beginResize(
      entity: Entity,
      corner: HandleSegmentType,
      startCursorWorldPoint: Vector3,
      resizeComponent: IsdkPanelResize,
      sourceOfInput: Entity,
  ) {
    // getNow(null) does not wait. If the scene object isn't ready yet, the resize is skipped with
    // an error log.
    val sceneObject =
        this.systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.getNow(null)
            as? PanelSceneObject
    if (sceneObject == null) {
      Log.e(TAG, "No PanelSceneObject found during beginResize")
      return
    }

    if (resizeComponent.resizeMode == ResizeMode.Relayout && sceneObject.crop() != Crop.NONE) {
      logger.w {
        "Ignoring Relayout resize on cropped panel (entity=${entity.id}): ResizeMode.Relayout and PanelSceneObject.setCrop both drive the layer clip and cannot coexist on one panel. Use ResizeMode.Simple to resize a cropped panel."
      }
      return
    }

    val absoluteTransform = entity.getAbsoluteTransform()
    val panelNormal = absoluteTransform.q * Vector3(0f, 0f, 1f)

    val startSnapshot =
        captureResizeStartSnapshot(
            entity,
            sceneObject,
            panelNormal,
            startCursorWorldPoint,
            systemManager.tryFindSystem<TickTransformSystem>()?.applyScale == true,
        )

    // Size in metres is the panel's base size times the start scale. For example, base 1.2 x 0.8
    // at scale 0.5 gives 0.6 x 0.4.
    val currentWidthMeters = startSnapshot.panelDimensionsMeters.x * startSnapshot.scale.x
    val currentHeightMeters = startSnapshot.panelDimensionsMeters.y * startSnapshot.scale.y
    val initialDimensions = Vector2(currentWidthMeters, currentHeightMeters)

    resizeComponent.activeResizeCorner = mapToCornerState(corner)
    entity.setComponent(resizeComponent)

    // Create mesh overlay unless ResizeMode is None (skip visual feedback)
    val meshOverlay =
        if (resizeComponent.resizeMode == ResizeMode.None) {
          null
        } else {
          createMeshOverlay(entity, currentWidthMeters, currentHeightMeters)
        }

    val relayoutResources =
        captureRelayoutResources(resizeComponent, sceneObject)

    // Dividing the start size by the base size gives back the start scale. For example, 0.6 / 1.2
    // = 0.5, so the first frame leaves the panel's scale unchanged.
    activeResizes[entity] =
        ResizeSession(
            corner = corner,
            interactorEntity = sourceOfInput,
            isController = isControllerInput(sourceOfInput),
            resizeMode = resizeComponent.resizeMode,
            startSnapshot = startSnapshot,
            dragState =
                ResizeDragState(
                    targetDimensions = initialDimensions,
                    computedDimensions = initialDimensions,
                    // Z scale keeps its start value; resizing only affects X and Y
                    computedScale =
                        Vector3(
                            initialDimensions.x / startSnapshot.panelDimensionsMeters.x,
                            initialDimensions.y / startSnapshot.panelDimensionsMeters.y,
                            startSnapshot.scale.z,
                        ),
                    lastUpdateTimeMillis = System.currentTimeMillis(),
                ),
            panelSceneObject = sceneObject,
            meshOverlay = meshOverlay,
            relayoutResources = relayoutResources,
        )

    val scene = this.scene
    IsdkPanelHandleHaptics.playSelectHapticFeedback(scene.spatialInterface, sourceOfInput)

    grabAudio?.let { scene.playSound(it) }
  }

  /** Ends controller-driven resize sessions once the trigger is no longer pressed. */
  private fun pollControllerEndResize() {
    // Iterate over a copy since endResize removes sessions from the map
    for ((entity, session) in activeResizes.entries.toList()) {
      if (!session.isController) {
        continue
      }
      val controller = session.interactorEntity.tryGetComponent<Controller>()
      // A controller entity that has lost its Controller component counts as released, so its
      // session can't be left open.
      val released = controller == null || !isControllerTriggerPressed(controller)
      controller?.recycle()
      if (released) {
        endResize(entity)
      }
    }
  }

  /** Updates every active resize session each frame. */
  private fun processActiveResizes() {
    if (activeResizes.isEmpty()) {
      return
    }

    // This loop walks the live map, so nothing called inside it may add or remove sessions.
    for ((entity, session) in activeResizes) {
      // None sessions never change scale or the overlay. They only exist for the begin/end
      // feedback.
      if (session.resizeMode == ResizeMode.None) {
        continue
      }
      val resize = entity.tryGetComponent<IsdkPanelResize>() ?: continue
      val interactorEntity = session.interactorEntity
      val ray = getInteractorRay(interactorEntity)

      // False only when the panel has no Transform. A ray that misses the plane keeps the previous
      // target while smoothing still advances.
      if (!computeDimensions(entity, session, resize, ray)) {
        continue
      }

      val effectiveScale: Vector3 =
          when (session.resizeMode) {
            // Relayout never scales above the start scale, because growth is realised by resizing
            // the buffer on release. For example, start 1.0 with computed 1.4 stays at 1.0, while
            // computed 0.7 scales down to 0.7.
            ResizeMode.Relayout ->
                Vector3(
                    min(session.dragState.computedScale.x, session.startSnapshot.scale.x),
                    min(session.dragState.computedScale.y, session.startSnapshot.scale.y),
                    session.startSnapshot.scale.z,
                )
            ResizeMode.Simple,
            ResizeMode.None -> session.dragState.computedScale
          }

      val ownScale = session.startSnapshot.toOwnScale(effectiveScale)
      entity.setComponent(Scale(ownScale))
      // The layer only needs the scale directly when TickTransformSystem won't apply it.
      if (useLayerScale) {
        session.panelSceneObject.setScale(ownScale)
      }

      if (session.resizeMode == ResizeMode.Relayout) {
        applyRelayoutClipEffect(
            session.relayoutResources,
            effectiveScale,
            session.startSnapshot.scale,
        )
        applyRelayoutHandleOutset(
            entity,
            session.startSnapshot,
            session.dragState.computedDimensions,
        )
      }

      updateMeshOverlay(entity, session)
    }
  }

  /**
   * Updates dimensions from ray position on the resize plane.
   * Projects ray-plane intersection, converts to local coords, applies delta and constraints.
   */
  private fun computeDimensions(
      entity: Entity,
      session: ResizeSession,
      resizeComponent: IsdkPanelResize,
      interactorRay: Ray,
  ): Boolean {
    val (rayOrigin, rayDirection) = interactorRay
    val intersection =
        MathUtils.Resize.projectRayOntoPlane(
            rayOrigin,
            rayDirection,
            session.startSnapshot.startCursorWorldPoint,
            session.startSnapshot.planeNormal,
        )

    // The drag plane passes through the grab point and is fixed at the start. Later panel motion
    // doesn't move it.
    if (intersection != null) {
      val deltaWorld = intersection - session.startSnapshot.startCursorWorldPoint
      if (!entity.hasComponent<Transform>()) return false
      // The inverse rotation turns the world-space drag into panel-local X/Y, so corner logic
      // works at any panel orientation.
      val inverseRotation = entity.getAbsoluteTransform().q.inverse()
      val deltaLocal = inverseRotation * deltaWorld

      val rawTarget =
          MathUtils.Resize.calculateTargetDimensions(
              deltaLocal,
              session.corner,
              resizeComponent.resizeSensitivity,
              session.startSnapshot.panelDimensionsMeters,
              session.startSnapshot.scale,
              resizeComponent.preserveAspectRatio,
          )
      val aspectDims =
          MathUtils.Resize.aspectDimensions(
              session.startSnapshot.panelDimensionsMeters,
              session.startSnapshot.scale,
          )
      // The ratio comes from the start size. For example, 1.6 x 0.9 m gives about 1.78, which the
      // clamp then holds fixed.
      val aspectRatioFactor =
          if (resizeComponent.preserveAspectRatio) aspectDims.x / aspectDims.y else null
      val clampedTarget =
          MathUtils.Resize.clampDimensionsToBounds(
              rawTarget,
              resizeComponent.minDimensions,
              resizeComponent.maxDimensions,
              aspectRatioFactor,
              aspectDims,
          )
      session.dragState.targetDimensions = clampedTarget
    }

    // `lastUpdateTimeMillis` tracks real elapsed frame time so the exponential smoothing decay below stays
    // frame-rate independent; it is initialized when the resize starts
    val currentTimeMillis = System.currentTimeMillis()
    // Milliseconds are converted to seconds, e.g. 16 ms becomes 0.016. The first frame measures
    // from beginResize.
    val deltaTime = (currentTimeMillis - session.dragState.lastUpdateTimeMillis) / 1000f
    session.dragState.lastUpdateTimeMillis = currentTimeMillis

    val smoothed =
        MathUtils.Resize.applySmoothingToDimensions(
            session.dragState.targetDimensions,
            session.dragState.computedDimensions,
            deltaTime,
            resizeComponent.smoothingDecayCoefficient,
        )
    session.dragState.computedDimensions = smoothed
    session.dragState.computedScale =
        MathUtils.Resize.calculateScaleFromDimensions(
            smoothed,
            session.startSnapshot.panelDimensionsMeters,
            session.startSnapshot.scale,
            resizeComponent.preserveAspectRatio,
        )
    return true
  }

  /**
   * Ends an active resize session.
   * For Relayout: resets clip effect and handle outset, resizes panel buffer, applies scale.
   * For Simple: nothing to finalize; the scale was applied during the drag.
   * For None: skips scale logic (no dimension updates were made).
   * Cleans up mesh overlay and applies haptic/audio feedback.
   */
  private fun endResize(entity: Entity) {
    // The session is removed before any feedback, so a second end for the same panel (Unselect
    // plus the poll) returns here and stays silent.
    val session = activeResizes[entity] ?: return
    activeResizes.remove(entity)

    val scene = this.scene
    IsdkPanelHandleHaptics.playReleaseHapticFeedback(scene.spatialInterface, session.interactorEntity)

    dropAudio?.let { scene.playSound(it) }

    session.meshOverlay?.destroy()
    coverPlacements.remove(entity)

    val resize = entity.tryGetComponent<IsdkPanelResize>() ?: return
    resize.activeResizeCorner = ResizeCornerState.NONE
    entity.setComponent(resize)

    when (session.resizeMode) {
      ResizeMode.Relayout -> {
        // The clip and handle outset are restored before the buffer is resized and the final scale
        // is written.
        resetRelayoutClipEffect(session.relayoutResources)
        resetRelayoutHandleOutset(entity, session.startSnapshot.outset)

        val sceneObject =
            this.systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.getNow(null)
                as? PanelSceneObject
        if (sceneObject == null) {
          Log.w(TAG, "Failed to find PanelSceneObject on resize end.")
          return
        }

        // The final scale is the unclamped computed scale, not the capped one used while dragging.
        val finalScale = session.dragState.computedScale
        val initialPixels = session.startSnapshot.panelDimensionsPixels
        if (initialPixels != null) {
          // The pixel size grows by the scale ratio and is truncated. For example, 1000 px at
          // start scale 1.0 and final 1.3 gives 1300 px.
          val newPixelWidth = (initialPixels.width * finalScale.x / session.startSnapshot.scale.x).toInt()
          val newPixelHeight = (initialPixels.height * finalScale.y / session.startSnapshot.scale.y).toInt()
          sceneObject.resize(newPixelWidth, newPixelHeight)
        }

        val finalOwnScale = session.startSnapshot.toOwnScale(finalScale)
        entity.setComponent(Scale(finalOwnScale))
        if (useLayerScale) {
          session.panelSceneObject.setScale(finalOwnScale)
        }
      }

      ResizeMode.Simple -> {}
      ResizeMode.None -> {
        // No scale was applied during the session; nothing to finalize.
      }
    }
  }

  /** Cleans up observers, sessions, and overlays for a panel when it is deleted. */
  override fun delete(entity: Entity) {
    // Deletion drops the panel's state without haptics, audio or relayout reset.
    panelObserverHandles.remove(entity)?.let { isdkSystem?.unregisterInteractableObserver(it) }
    activeResizes.remove(entity)?.meshOverlay?.destroy()
    coverPlacements.remove(entity)
  }

  private fun initializeAssets() {
    resizeCoverMaterial = SceneMaterial.custom(
        "data/shaders/isdk/resize_overlay",
        arrayOf(
            SceneMaterialAttribute(
                "dimensions",
                SceneMaterialDataType.Vector4,
            )))
    resizeCoverMaterial?.setSortOrder(SortOrder.TRANSLUCENT)
    resizeCoverMaterial?.setBlendMode(BlendMode.TRANSLUCENT)

    // Create a 1x1 quad; actual dimensions are set via the cover's scale at runtime
    resizeCoverMesh = SceneMesh.singleSidedQuad(0.5f, 0.5f, resizeCoverMaterial!!)
    grabAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_grab.ogg")
    dropAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_drop.ogg")
  }

  // Creates the resize cover overlay; its placement is updated each frame
  private fun createMeshOverlay(
      entity: Entity,
      currentWidthMeters: Float,
      currentHeightMeters: Float,
  ): SceneObject {
    // Requires initializeAssets to have run. Sessions only start from observers registered after
    // execute's first-tick setup.
    val cover = SceneObject(this.scene, resizeCoverMesh!!, "resizeCover_${entity.id}", null)
    placeMeshOverlay(entity, cover, currentWidthMeters, currentHeightMeters)
    return cover
  }

  private fun updateMeshOverlay(entity: Entity, session: ResizeSession) {
    val cover = session.meshOverlay ?: return
    val scale = session.dragState.computedScale
    placeMeshOverlay(
        entity,
        cover,
        session.startSnapshot.panelDimensionsMeters.x * scale.x,
        session.startSnapshot.panelDimensionsMeters.y * scale.y,
    )
  }

  private fun placeMeshOverlay(
      entity: Entity,
      cover: SceneObject,
      widthMeters: Float,
      heightMeters: Float,
  ) {
    // The cover is re-placed from the panel's current world pose on every update, so it follows
    // the panel if it moves.
    val (transform, _) = entity.getAbsoluteScaledTransform()
    // Small offset toward viewer to prevent z-fighting (panel faces -Z)
    val panelNormal = transform.q * Vector3(0f, 0f, -1f)
    val offset = Vector3(
      panelNormal.x * RESIZE_COVER_OFFSET_METERS,
      panelNormal.y * RESIZE_COVER_OFFSET_METERS,
      panelNormal.z * RESIZE_COVER_OFFSET_METERS,
    )
    val coverPosition = Vector3(transform.t.x + offset.x, transform.t.y + offset.y, transform.t.z + offset.z)
    cover.setPosition(coverPosition)
    cover.setRotationQuat(transform.q)
    // Quad base is 1x1; apply panel dimensions as scale on X/Y (Z unused for 2D quad)
    cover.setScale(Vector3(widthMeters, heightMeters, 1f))
    resizeCoverMaterial?.setAttribute(
        "dimensions",
        Vector4(widthMeters, heightMeters, 0f, 0f),
    )
    // Track placement for testing
    coverPlacements[entity] = Pair(Pose(coverPosition, transform.q), Vector2(widthMeters, heightMeters))
  }

  /**
   * Returns the computed cover pose (position and rotation) and dimensions for testing.
   * Returns null if no cover is placed for this panel entity.
   */
  @SpatialSDKInternalTestingAPI
  fun getResizeCoverPlacement(entity: Entity): Pair<Pose, Vector2>? {
    return coverPlacements[entity]
  }

  companion object {
    private const val TAG = "IsdkResizeSystem"
    private val logger =
        SpatialLogger.scoped(SpatialLogger.Category.PANEL, "IsdkResizeSystem")

    // 1mm offset to prevent z-fighting between overlay and panel surface
    private const val RESIZE_COVER_OFFSET_METERS = 0.001f
  }
}
