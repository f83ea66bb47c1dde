// Stand-in for the Meta Spatial SDK (isdk): handle segment and resize enums.
package com.meta.spatial.isdk

/**
 * The segments drawn around a panel. The "panelSegmentType" event decorator carries the ordinal,
 * so the order is fixed.
 */
enum class HandleSegmentType {
  GRAB_EDGE_TOP,
  GRAB_EDGE_BOTTOM,
  GRAB_EDGE_LEFT,
  GRAB_EDGE_RIGHT,
  GRAB_CORNER_TOP_LEFT,
  GRAB_CORNER_TOP_RIGHT,
  GRAB_CORNER_BOTTOM_LEFT,
  GRAB_CORNER_BOTTOM_RIGHT,
  RESIZE_CORNER_TOP_LEFT,
  RESIZE_CORNER_TOP_RIGHT,
  RESIZE_CORNER_BOTTOM_LEFT,
  RESIZE_CORNER_BOTTOM_RIGHT;

  // Callers use both the function and the property spelling.
  fun isResizeCorner() = name.startsWith("RESIZE_CORNER")

  @get:JvmName("resizeCorner")
  val isResizeCorner: Boolean
    get() = isResizeCorner()

  val isGrabEdge: Boolean
    get() = name.startsWith("GRAB_EDGE")

  val isGrabCorner: Boolean
    get() = name.startsWith("GRAB_CORNER")

  val isHorizontalEdge: Boolean
    get() = this == GRAB_EDGE_TOP || this == GRAB_EDGE_BOTTOM

  companion object {
    fun getGrabEdges() = entries.filter { it.isGrabEdge }

    fun getGrabCorners() = entries.filter { it.isGrabCorner }

    fun getResizeCorners() = entries.filter { it.isResizeCorner }
  }
}

enum class ResizeMode {
  /** Resizing only gives feedback; the panel keeps its size. */
  None,
  /** The panel is scaled while dragging. */
  Simple,
  /** The panel shrinks by scale while dragging and its buffer is resized on release. */
  Relayout,
}

/** The resize corner being dragged, as stored in [IsdkPanelResize.activeResizeCorner]. */
enum class ResizeCornerState {
  NONE,
  TOP_LEFT,
  TOP_RIGHT,
  BOTTOM_LEFT,
  BOTTOM_RIGHT,
}

fun ResizeCornerState.toHandleSegmentType(): HandleSegmentType? =
    if (this == ResizeCornerState.NONE) null else HandleSegmentType.valueOf("RESIZE_CORNER_$name")

internal fun mapToCornerState(corner: HandleSegmentType): ResizeCornerState =
    if (corner.isResizeCorner()) ResizeCornerState.valueOf(corner.name.removePrefix("RESIZE_CORNER_"))
    else ResizeCornerState.NONE
