package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.core.SystemBaseWithLateExecute
import com.meta.spatial.core.Vector2
import com.meta.spatial.isdk.handles.EmittingInputSource
import com.meta.spatial.isdk.handles.GrabbedInputSummary
import com.meta.spatial.isdk.handles.IsdkPanelHandleCoordinator
import com.meta.spatial.isdk.handles.IsdkPanelHandleMeshCreator
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Visible
import com.meta.spatial.toolkit.getAbsoluteScaledTransform
import com.meta.spatial.toolkit.isScaleHierarchyApplied
import java.util.concurrent.ConcurrentHashMap

/**
 * Internal system for rendering iSDK panel padding segments.
 *
 * Listens to [IsdkPanelGrabHandle], [IsdkPanelDimensions], and [IsdkPanelResize]
 * component changes on entities to automatically create/destroy
 * [IsdkPanelHandleCoordinator] instances that render visual segments around panels.
 *
 * Also manages proxied grabbable handling for [IsdkGrabProxy] entities: for a proxy
 * entity, the enabled state of the [IsdkGrabbable] on its resolved grab target is tracked.
 *
 * Only processes entities that have a [Panel], [IsdkPanelGrabHandle] and
 * [IsdkPanelDimensions] component.
 *
 * Registers per-panel interactable observers on the [IsdkSystem] to receive typed
 * [PointerEvent] callbacks.
 */
internal class IsdkPanelPaddingRenderSystem : SystemBaseWithLateExecute() {
  override fun execute() {
    // initialize must run before the loop below, because createTrackedPanel reads the lateinit
    // meshes and audio it sets.
    if (!hasInitialized) {
      hasInitialized = true
      initialize()
    }

    // Query for changed Panel, IsdkPanelGrabHandle and IsdkPanelDimensions entities.
    val changedEntities =
        Query.where {
              // Entities must have all three of these components; the remaining ids in changed()
              // only decide when such an entity is revisited.
              has(Panel.id, IsdkPanelGrabHandle.id, IsdkPanelDimensions.id)
                  .and(
                      changed(
                          Panel.id,
                          IsdkPanelGrabHandle.id,
                          IsdkPanelDimensions.id,
                          IsdkPanelResize.id,
                          IsdkGrabbable.id,
                          IsdkGrabProxy.id,
                          Scale.id,
                          Visible.id,
                          Hittable.id,
                      )
                  )
            }
            .eval()

    for (entity in changedEntities) {
      // A new panel gets its coordinator and an observer here; the observer check then drops it if
      // neither grab nor resize is enabled. continue skips the re-read until a later change.
      if (!panelStates.containsKey(entity)) {
        panelStates[entity] = createTrackedPanel(entity)
        updateObserverRegistration(entity)
        continue
      }
      // Trigger the coordinator to re-read settings from components
      panelStates[entity]?.handleCoordinator?.let { coordinator ->
        coordinator.updateFromComponents()
        // Ticking continues in lateExecute until the coordinator settles.
        tickingEntities.add(entity)
      }
      updateObserverRegistration(entity)
    }

    // Update proxied grabbable states: track IsdkGrabProxy entities whose target
    // has IsdkGrabbable enabled, and detect enabled state transitions.
    for (entity in panelStates.keys) {
      // Drops the remembered state once the proxy is removed. If the proxy returns, it is treated
      // as new.
      if (!entity.hasComponent<IsdkGrabProxy>()) {
        proxiedGrabbableEnabled.remove(entity)
        continue
      }
      val grabSolver = resolveGrabSolver(entity)
      val hasProxiedGrabbable = grabSolver?.tryGetComponent<IsdkGrabbable>()?.enabled == true
      // put returns null the first time a proxy panel is seen, and null never equals a Boolean. So
      // the first pass always counts as a transition and registers or unregisters the observer.
      val prev = proxiedGrabbableEnabled.put(entity, hasProxiedGrabbable)
      if (prev != hasProxiedGrabbable) {
        // Enabled state changed; force update visuals and observer registration.
        panelStates[entity]?.handleCoordinator?.updateFromComponents()
        tickingEntities.add(entity)
        updateObserverRegistration(entity)
      }
    }

    // Feed the grabbed input summary of dirty entities into their coordinators.
    for (entity in dirtyEntities) {
      panelStates[entity]?.let { tracked ->
        tracked.handleCoordinator?.processGrabInput(tracked.grabbedSummary)
      }
      tickingEntities.add(entity)
    }
    // Each dirty panel is fed its summary once per frame, then the set is emptied until new
    // pointer events arrive.
    dirtyEntities.clear()
  }

  /** Registers or unregisters the panel's observer depending on whether grab or resize is enabled. */
  private fun updateObserverRegistration(entity: Entity) {
    // Without an IsdkSystem no observers exist, so there is nothing to register or unregister.
    val isdk = isdkSystem ?: return

    // Resolve proxy target for grabbable check.
    val grabSolver = resolveGrabSolver(entity)
    val grabbable = grabSolver?.tryGetComponent<IsdkGrabbable>()
    val resize = entity.tryGetComponent<IsdkPanelResize>()

    // The grabbable is read from the resolved grab target, while resize is read from the panel
    // itself. Either one being enabled keeps the observer.
    val needsObserver = grabbable?.enabled == true || resize?.enabled == true
    val hasObserver = entity in panelObserverHandles

    if (!needsObserver && hasObserver) {
      // Unregisters only a handle this system actually holds.
      panelObserverHandles.remove(entity)?.let { handle -> isdk.unregisterInteractableObserver(handle) }
    } else if (needsObserver && !hasObserver) {
      val handle = isdk.registerInteractableObserver(entity) { event -> processPointerEvent(entity, event) }
      panelObserverHandles[entity] = handle
    }
  }

  /**
   * Runs from the observer registered per panel. Only updates state and marks the panel dirty; the
   * coordinator sees the result on the next execute.
   */
  private fun processPointerEvent(panelEntity: Entity, event: PointerEvent) {
    // Only process Grab semantic type pointer events
    if (event.semanticType != SemanticType.Grab.id) return

    val tracked = panelStates[panelEntity] ?: return

    // Extract the segment type from the event decorator, if present
    val segmentType = getSegmentTypeFromEvent(event)

    // If the source hits a resize corner, route hover to resize handler
    // instead of translate handler.
    if (segmentType != null && segmentType.isResizeCorner()) {
      val coordinator = tracked.handleCoordinator ?: return
      val nowMs = System.currentTimeMillis()
      // Keyed by panel and source together, so one source hovering corners on two panels keeps two
      // separate entries.
      val key = panelEntity to event.source

      when (event.type) {
        PointerEventType.Hover.id -> {
          // Remembered so that a later unhover arriving without a segment decorator can still end
          // this corner's hover.
          resizeCornerHoverTracking[key] = segmentType
          coordinator.processResizeHover(
              segmentType = segmentType,
              isHovered = true,
              currentTime = nowMs,
              sourceOfInput = event.source,
          )
          dirtyEntities.add(panelEntity)
          return
        }
        PointerEventType.Unhover.id -> {
          val hoveredCorner = resizeCornerHoverTracking.remove(key)
          if (hoveredCorner != null) {
            coordinator.processResizeHover(
                segmentType = hoveredCorner,
                isHovered = false,
                currentTime = nowMs,
                sourceOfInput = event.source,
            )
            dirtyEntities.add(panelEntity)
            return
          }
        }
        else -> Unit
      }
      // Resize-corner events never reach the translate handling below, even when they are not
      // Hover or Unhover.
      return
    }

    // An unhover without a segment ends a resize corner hover the source started earlier.
    if (event.type == PointerEventType.Unhover.id && segmentType == null) {
      val hoveredCorner = resizeCornerHoverTracking.remove(panelEntity to event.source)
      if (hoveredCorner != null) {
        val coordinator = tracked.handleCoordinator ?: return
        coordinator.processResizeHover(
            segmentType = hoveredCorner,
            isHovered = false,
            currentTime = System.currentTimeMillis(),
            sourceOfInput = event.source,
        )
        dirtyEntities.add(panelEntity)
        return
      }
    }

    // Fall through to translate handler for non-resize-corner events and
    // unhover events where the source hadn't previously hit a resize corner.
    //
    // [GrabbedInputSummary.emittingInputSources] is updated incrementally from
    // the pointer events: per-source points and degrabbed flags are changed in
    // place rather than rebuilt.
    val grabbedSummary = tracked.grabbedSummary
    when (event.type) {
      PointerEventType.Hover.id -> {
        // A fresh hover always starts with degrabbed cleared, replacing any earlier entry for this
        // source.
        grabbedSummary.emittingInputSources[event.source] =
            EmittingInputSource(point = event.hitInfo.point, degrabbed = false)
      }
      PointerEventType.Unhover.id -> {
        grabbedSummary.emittingInputSources.remove(event.source)
      }
      PointerEventType.Select.id -> {
        // Degrab previous grabbing source if any
        grabbedSummary.grabbingSource?.let { prevSource ->
          grabbedSummary.emittingInputSources[prevSource]?.let { inputSource ->
            grabbedSummary.emittingInputSources[prevSource] = inputSource.copy(degrabbed = true)
          }
        }
        // The newest Select takes over the grab. The previous grabbing source stays in the
        // summary, flagged degrabbed until its own Unselect.
        grabbedSummary.grabbingSource = event.source
      }
      PointerEventType.Unselect.id -> {
        // Only the source that holds the grab clears it; an Unselect from another source leaves
        // the current grab in place.
        if (grabbedSummary.grabbingSource == event.source) {
          grabbedSummary.grabbingSource = null
        }
        grabbedSummary.emittingInputSources[event.source]?.let { inputSource ->
          if (inputSource.degrabbed) {
            grabbedSummary.emittingInputSources[event.source] = inputSource.copy(degrabbed = false)
          }
        }
      }
      PointerEventType.Move.id -> {
        // No focus tracking change on pure move.
      }
    }
    // Update the current hit point for existing sources without
    // touching the degrabbed flag (set on Select/Unselect).
    val existingSource = grabbedSummary.emittingInputSources[event.source]
    if (existingSource != null) {
      grabbedSummary.emittingInputSources[event.source] =
          existingSource.copy(point = event.hitInfo.point)
    }

    dirtyEntities.add(panelEntity)
  }

  /**
   * Returns the current absolute transform for a specific handle segment on a panel entity.
   *
   * @param panelEntity The panel entity.
   * @param segmentType The segment type to query.
   * @return A [Pair] of [Pose] and [Vector2] (width, height) for the segment's entity, or `null`
   *   if the segment type doesn't exist or the panel is not tracked.
   */
  @SpatialSDKInternalTestingAPI
  fun getHandleSegmentPlacement(panelEntity: Entity, segmentType: HandleSegmentType): Pair<Pose, Vector2>? {
    // Returns null when the panel is untracked or has no coordinator.
    return panelStates[panelEntity]?.handleCoordinator?.segmentPlacement(segmentType)
  }

  /**
   * Extracts the [HandleSegmentType] from a [PointerEvent]'s decorator, if present.
   */
  private fun getSegmentTypeFromEvent(event: PointerEvent): HandleSegmentType? {
    val isdk = isdkSystem ?: return null
    // Looked up on first use. While the lookup yields null it is retried on every event, and
    // segment types stay null.
    if (panelSegmentTypeDecoratorId == null) {
      panelSegmentTypeDecoratorId = isdk.getEventDecoratorId("panelSegmentType")
    }
    val decoratorId = panelSegmentTypeDecoratorId ?: return null
    val segmentValue = isdk.getEventDecoratorValueLong(event, decoratorId) ?: return null
    // The decorator value is read as a HandleSegmentType ordinal. Negative or out-of-range values
    // give null, so the event is handled as a plain translate event.
    return HandleSegmentType.entries.getOrNull(segmentValue.toInt())
  }

  private fun createTrackedPanel(panelEntity: Entity): TrackedPanel {
    val coordinator =
        IsdkPanelHandleCoordinator(
            panelEntity = panelEntity,
            grabbableEdgeMesh = grabbableEdgeMesh,
            grabbableCornerMesh = grabbableCornerMesh,
            resizeCornerMesh = resizeCornerMesh,
            scene = scene,
            grabAudio = grabAudio,
            dropAudio = dropAudio,
        )

    // Register per-panel interactable observer to receive PointerEvents.
    isdkSystem?.let { isdk ->
      val handle = isdk.registerInteractableObserver(panelEntity) { event -> processPointerEvent(panelEntity, event) }
      panelObserverHandles[panelEntity] = handle
    }

    return TrackedPanel(handleCoordinator = coordinator)
  }

  private fun initialize() {
    // Build the shared handle meshes.
    grabbableEdgeMesh = IsdkPanelHandleMeshCreator.createGrabbableEdgeMesh()
    grabbableCornerMesh = IsdkPanelHandleMeshCreator.createGrabbableCornerMesh()
    resizeCornerMesh = IsdkPanelHandleMeshCreator.createResizeCornerMesh()

    // Load grab/drop audio assets shared across all panel instances.
    grabAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_grab.ogg")
    dropAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_drop.ogg")

    // Find the IsdkSystem for registering per-panel interactable observers.
    isdkSystem = systemManager.tryFindSystem<IsdkSystem>()
  }

  override fun delete(entity: Entity) {
    // Cleanup only happens for panels this system created a tracker for.
    panelStates.remove(entity)?.let { tracked ->
      proxiedGrabbableEnabled.remove(entity)
      panelObserverHandles.remove(entity)?.let { handle ->
        isdkSystem?.unregisterInteractableObserver(handle)
      }
      // Clean up resize corner hover tracking for this panel.
      resizeCornerHoverTracking.keys.removeAll { it.first == entity }
      // The coordinator is destroyed last, after its observer is gone, so no further pointer
      // events reach it.
      tracked.handleCoordinator?.destroy()
    }
  }

  override fun lateExecute() {
    val nowMs = System.currentTimeMillis()
    val applyScaleHierarchy = isScaleHierarchyApplied()
    // Every tracked panel gets its absolute transform each frame, whether or not it is ticking.
    for ((entity, tracked) in panelStates) {
      val (panelPose, panelScale) = entity.getAbsoluteScaledTransform(applyScaleHierarchy)
      tracked.handleCoordinator?.updatePanelAbsoluteTransform(panelPose, panelScale)
    }

    // Only iterate entities that were explicitly ticked
    val finishedTicking = mutableSetOf<Entity>()
    for (entity in tickingEntities) {
      val tracked = panelStates[entity] ?: continue
      val coordinator = tracked.handleCoordinator ?: continue
      coordinator.tick(nowMs)
      // Entities still animating or pending unhover stay in tickingEntities
      if (!coordinator.isAnimating && !coordinator.isPendingUnhover) {
        finishedTicking.add(entity)
      }
    }
    tickingEntities.removeAll(finishedTicking)
  }

  private val panelStates = mutableMapOf<Entity, TrackedPanel>()
  private val panelObserverHandles = mutableMapOf<Entity, IsdkSystem.InteractableObserverHandle>()
  private var isdkSystem: IsdkSystem? = null
  private var hasInitialized = false

  /** Tracks enabled states of [IsdkGrabbable] on entities to detect transitions. */
  private val proxiedGrabbableEnabled = mutableMapOf<Entity, Boolean>()

  /** Entities that received grab input events and need processing once. */
  private val dirtyEntities: MutableSet<Entity> = ConcurrentHashMap.newKeySet<Entity>()

  /** Entities that need per-frame ticking for animations/pending unhover. */
  private val tickingEntities: MutableSet<Entity> = ConcurrentHashMap.newKeySet<Entity>()

  /**
   * Tracks which resize corner segment each source is currently hovering over.
   * Key: (panel entity, source entity), Value: the hovered [HandleSegmentType].
   * Used to route unhover events to the correct resize corner.
   */
  private val resizeCornerHoverTracking = mutableMapOf<Pair<Entity, Entity>, HandleSegmentType>()

  private data class TrackedPanel(
      /** Tracks current grab states, updated on hover/grab events. */
      var grabbedSummary: GrabbedInputSummary = GrabbedInputSummary(),
      var handleCoordinator: IsdkPanelHandleCoordinator? = null,
  )

  /**
   * Cached decorator ID for the "panelSegmentType" decorator, used to extract
   * the [HandleSegmentType] from pointer events. Lazily initialized from
   * [IsdkSystem.getEventDecoratorId].
   */
  private var panelSegmentTypeDecoratorId: Long? = null

  // Assets - Built in code
  lateinit var grabbableEdgeMesh: SceneMesh
  lateinit var grabbableCornerMesh: SceneMesh
  lateinit var resizeCornerMesh: SceneMesh

  // Assets - Loaded from files
  lateinit var grabAudio: SceneAudioAsset
  lateinit var dropAudio: SceneAudioAsset
}
