package com.meta.spatial.runtime

import com.meta.spatial.core.Vector2

/**
 * Tracks panel scroll-axis and translates from thumbstick position to panel scrolling velocity.
 *
 * This has no Android dependencies.
 */
class PanelScrollState {
  companion object {
    /**
     * About 11.11 ms, used when there is no previous scroll time.
     */
    private const val NOMINAL_FRAME_MILLIS = 1000f / 90f

    // upper bound for the time step of one scroll event
    private const val MAX_FRAME_MILLIS = 44L
  }

  /**
   * A key mapped to null means the last pointer event was not a scroll. That is distinct from
   * having no key at all.
   */
  private val pendingPointerScroll_ = HashMap<Long, Vector2?>()
  private val lastScrollEventTime_ = HashMap<Long, Long>()

  /**
   * Record a pointer event's scroll to consider in the next getScrollDelta() output; non-scroll
   * events record null.
   */
  fun onPointerEvent(sourceId: Long, semanticType: Int, scrollInfo: Vector2) {
    if (semanticType != SemanticType.Scroll.id) {
      pendingPointerScroll_[sourceId] = null
      return
    }

    pendingPointerScroll_[sourceId] = scrollInfo
  }

  /**
   * Flush pointer event from onPointerEvent() and/or use input button state to create scroll
   * delta
   */
  fun getScrollDelta(
      sourceId: Long,
      buttonState: Int,
      eventTime: Long,
      scrollFactor: Float = 1f,
  ): Vector2 {
    val hasPendingPointerScroll = pendingPointerScroll_.containsKey(sourceId)
    var scrollVector = pendingPointerScroll_.remove(sourceId)
    // A non-scroll pointer event suppresses button scrolling for this one call and leaves the
    // scroll timing in place.
    if (hasPendingPointerScroll && scrollVector == null) {
      return Vector2()
    }
    if (scrollVector == null) {
      scrollVector = getButtonScrollAxis(buttonState)
    }

    if (scrollVector.x == 0f && scrollVector.y == 0f) {
      // Stopping resets the timing, so the next scroll starts from the nominal frame time.
      lastScrollEventTime_.remove(sourceId)
      return Vector2()
    }

    // put returns the previous time, or null on the first event.
    val lastEventTime = lastScrollEventTime_.put(sourceId, eventTime)

    // Use the time since the previous scroll event, clamped to [0, MAX_FRAME_MILLIS];
    // the first event uses a nominal 90hz frame time.
    val deltaTime = lastEventTime?.let { (eventTime - it).coerceIn(0, MAX_FRAME_MILLIS) }
    val deltaTimeMillis = deltaTime?.toFloat() ?: NOMINAL_FRAME_MILLIS

    // For example, (0, 1) with 20 ms elapsed and a factor of 1 gives y = 20 / 1000 * 22.5 = 0.45.
    return scrollVector.times(
        deltaTimeMillis / 1000f * DEFAULT_PANEL_CONTROLLER_SCROLL_SPEED * scrollFactor)
  }

  /** Clear any scroll state of the source. */
  fun stop(sourceId: Long) {
    pendingPointerScroll_.remove(sourceId)
    lastScrollEventTime_.remove(sourceId)
  }

  private fun getButtonScrollAxis(buttonState: Int): Vector2 {
    var y = 0f
    var x = 0f
    // Either stick sets the axis. When opposite bits are both set, down wins over up and right
    // wins over left.
    if ((buttonState and (ButtonBits.buttonThumbLU or ButtonBits.buttonThumbRU)) != 0) {
      y = 1f
    }
    if ((buttonState and (ButtonBits.buttonThumbLD or ButtonBits.buttonThumbRD)) != 0) {
      y = -1f
    }
    if ((buttonState and (ButtonBits.buttonThumbLL or ButtonBits.buttonThumbRL)) != 0) {
      x = -1f
    }
    if ((buttonState and (ButtonBits.buttonThumbLR or ButtonBits.buttonThumbRR)) != 0) {
      x = 1f
    }
    return Vector2(x, y)
  }
}
