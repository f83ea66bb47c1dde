/*
 * Turns controller hits on panel scene objects into Android MotionEvents sent to the panel's
 * PanelDisplay. onInput maps the hit's texture coordinate through the panel crop into pixel
 * coordinates and asks PanelScrollState for a scroll delta, which onPointerEvent feeds. It then
 * sends hover, press, drag, release and scroll events. Two shared fields decide which of several
 * controllers drives the panel: hoveringEntity_ names the owning source, and lockedInputEntity_
 * keeps a pressing source in control until it releases. lastMotionInfo_ keeps each source's last
 * position, press state and down time, so stopInput and hover eviction can close a sequence that
 * is still open.
 */
package com.meta.spatial.runtime

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Hand
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.isSpatialSimPlatform

/**
 * obtainMotionEvent passes this as the event flags on the SpatialSim platform, unless the sim's
 * focus key property reads "1".
 */
const val AMOTION_EVENT_FLAG_NO_FOCUS_CHANGE: Int = 64

/**
 * PanelScrollState scales scroll as axis × seconds × this × factor. A full thumbstick push over
 * the nominal 90 Hz frame (about 11.1 ms) gives 0.0111 × 22.5 = 0.25 per event.
 */
const val DEFAULT_PANEL_CONTROLLER_SCROLL_SPEED: Float = 22.5f

/**
 * clickButtons is a bit mask. Only those bits of the changed and held button states count as a
 * press, so other buttons only hover, drag or scroll.
 */
@Suppress("DEPRECATION")
class PanelInputListener(
    private val ctx: SpatialContext,
    private val clickButtons: Int,
    private val scene_: Scene,
) : InputListener {
  companion object {
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.INPUT, "PanelInputListener")

    /**
     * Volatile, so a value set from another thread is seen by the input path. When true, a press
     * from a source that does not already own hover first gets a HOVER_ENTER.
     */
    @Volatile
    @JvmStatic
    var synthesizeHoverEnterOnPress: Boolean = true
  }

  /**
   * The source whose events reach the panel. The first input claims it when it is empty, and a
   * press can take it over. Only stopInput clears it.
   */
  private var hoveringEntity_: Entity? = null
  /**
   * Set when the hover owner presses while nothing is locked. While it is set, presses and events
   * from other sources are ignored. A non-pressing input from the owner clears it, and so does
   * stopInput.
   */
  private var lockedInputEntity_: Entity? = null
  /**
   * Written at the end of every onInput, including for sources whose events were not sent, and
   * removed in stopInput.
   */
  private val lastMotionInfo_ = HashMap<Entity, LastMotionInfo>()
  private val scrollState_ = PanelScrollState()

  /**
   * Builds a one-pointer ACTION_SCROLL at the hit pixel, with the deltas as HSCROLL and VSCROLL
   * axis values. id fills the deviceId slot of MotionEvent.obtain, and the event is recycled right
   * after dispatch.
   */
  private fun injectScrollEvent(
      panelDisplay: PanelDisplay,
      now: Long,
      x: Float,
      y: Float,
      hscroll: Float,
      vscroll: Float,
      id: Int,
  ) {
    val coords = MotionEvent.PointerCoords()
    coords.x = x
    coords.y = y
    coords.setAxisValue(MotionEvent.AXIS_HSCROLL, hscroll)
    coords.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll)
    val properties = MotionEvent.PointerProperties()
    properties.id = 0

    val me =
        MotionEvent.obtain(
            now,
            now,
            MotionEvent.ACTION_SCROLL,
            1,
            arrayOf(properties),
            arrayOf(coords),
            0,
            0,
            1f,
            1f,
            id,
            0,
            InputDevice.SOURCE_CLASS_POINTER,
            0,
        )
    panelDisplay.dispatchEvent(me, true)
    me.recycle()
  }

  /**
   * stopInput relies on the receiver being a PanelSceneObject, which the cast requires.
   */
  private fun getPanelDisplay(sceneObject: SceneObject): PanelDisplay? {
    val psc = sceneObject as PanelSceneObject
    return psc.display()
  }

  /**
   * Sends HOVER_MOVE to (-1, -1), outside the panel's pixel range, then HOVER_EXIT, both with the
   * evicted source's last down time. A source whose last input was a press gets nothing here.
   */
  private fun sendHoverExitForController(panelDisplay: PanelDisplay, controller: Entity) {
    val last = lastMotionInfo_[controller]
    if (last != null && !last.pressed) {
      val eventTime = SystemClock.uptimeMillis()
      var me =
          obtainMotionEvent(
              last.downTime,
              eventTime,
              MotionEvent.ACTION_HOVER_MOVE,
              -1f,
              -1f,
              controller.id.toInt(),
          )
      me.source = InputDevice.SOURCE_CLASS_POINTER
      panelDisplay.dispatchEvent(me, true)
      me.recycle()
      me =
          obtainMotionEvent(
              last.downTime,
              eventTime,
              MotionEvent.ACTION_HOVER_EXIT,
              -1f,
              -1f,
              controller.id.toInt(),
          )
      me.source = InputDevice.SOURCE_CLASS_POINTER
      panelDisplay.dispatchEvent(me, true)
      me.recycle()
      if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.DEBUG,
            logger.category,
            logger.scopeName,
            "Sent HOVER_EXIT for evicted controller",
            mapOf("entityId" to controller.id),
        )
      }
    }
  }

  /**
   * Construct a MotionEvent for the panel. On the SpatialSim platform the event is flagged with
   * AMOTION_EVENT_FLAG_NO_FOCUS_CHANGE unless the sim's focus key is pressed.
   */
  fun obtainMotionEvent(
      downTime: Long,
      eventTime: Long,
      action: Int,
      locX: Float,
      locY: Float,
      sourceOfInput: Int,
  ): MotionEvent {
    // Off SpatialSim this uses the short obtain overload: pressure and size 1, no meta state,
    // precision 1, deviceId = sourceOfInput, and no edge flags.
    if (!isSpatialSimPlatform()) {
      return MotionEvent.obtain(
          downTime,
          eventTime,
          action,
          locX,
          locY,
          1f,
          1f,
          0,
          1f,
          1f,
          sourceOfInput,
          0,
      )
    }
    val properties = MotionEvent.PointerProperties()
    properties.id = 0
    val coords = MotionEvent.PointerCoords()
    coords.x = locX
    coords.y = locY
    coords.pressure = 1f
    coords.size = 1f

    // The system property is read through reflection. Any exception counts as not pressed, so the
    // event keeps the no-focus-change flag.
    val keyPressed =
        try {
          val cls = Class.forName("android.os.SystemProperties")
          cls.getMethod("get", String::class.java, String::class.java)
              .invoke(null, "debug.meta.spatialsim.focus_key_pressed", "0") == "1"
        } catch (_: Exception) {
          false
        }

    val flags = if (keyPressed) 0 else AMOTION_EVENT_FLAG_NO_FOCUS_CHANGE
    return MotionEvent.obtain(
        downTime,
        eventTime,
        action,
        1,
        arrayOf(properties),
        arrayOf(coords),
        0,
        0,
        1f,
        1f,
        sourceOfInput,
        0,
        InputDevice.SOURCE_CLASS_POINTER,
        flags,
    )
  }

  /**
   * Returns false only when the receiver is not a panel or has no display. Otherwise it returns
   * true, even when this source's events are held back by another owner or lock.
   */
  override fun onInput(
      receiver: SceneObject,
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changedIn: Int,
      buttonState: Int,
      downTime: Long,
  ): Boolean {
    val changedButtons = changedIn and clickButtons
    val changed = changedButtons != 0
    // Infix `and` binds tighter than `!=`, so this tests whether any click bit is currently held.
    val clicked = buttonState and clickButtons != 0
    val panelObject = receiver as? PanelSceneObject

    if (panelObject == null) {
      return false
    }

    val display = panelObject.display() ?: return false

    // Crop scales the UV into the visible region. With crop left 0.25 and right 0.75, u = 0.5
    // gives 0.25 + 0.5 × 0.5 = 0.5, and on a 1000 px wide display that is panelX 500.
    val lastUV = hitInfo.textureCoordinate
    val crop = panelObject.crop()
    val uScale = crop.right - crop.left
    val vScale = crop.bottom - crop.top
    val scaledU = crop.left + lastUV.x * uScale
    val scaledV = crop.top + lastUV.y * vScale
    val panelX = scaledU * display.widthInPx
    val panelY = scaledV * display.heightInPx
    val eventTime = SystemClock.uptimeMillis()

    // Computed on every call, even for sources that won't dispatch. This consumes any pending
    // pointer scroll and advances the scroll timing for the source.
    val scrollDelta =
        scrollState_.getScrollDelta(
            sourceOfInput.id,
            buttonState,
            eventTime,
            scene_.getPanelControllerScrollFactor(),
        )

    // A press may take hover only when nothing is locked or this source holds the lock.
    if (clicked) {
      if (lockedInputEntity_ == null || lockedInputEntity_ == sourceOfInput) {
        val prevHoveringEntity = hoveringEntity_
        val alreadyHovering = prevHoveringEntity == sourceOfInput
        if (prevHoveringEntity != null && prevHoveringEntity != sourceOfInput) {
          // evict the old controller by emitting a HOVER_EXIT for it
          sendHoverExitForController(display, prevHoveringEntity)
        }
        hoveringEntity_ = sourceOfInput
        if (!alreadyHovering && synthesizeHoverEnterOnPress) {
          // if it's a new focus via click, emit an HOVER_ENTER so view can start hover
          val me =
              obtainMotionEvent(
                  downTime,
                  eventTime,
                  MotionEvent.ACTION_HOVER_ENTER,
                  panelX,
                  panelY,
                  sourceOfInput.id.toInt(),
              )
          me.source = InputDevice.SOURCE_CLASS_POINTER
          display.dispatchEvent(me, true)
          me.recycle()
          if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
            SpatialLogger.log(
                SpatialLogger.Level.DEBUG,
                logger.category,
                logger.scopeName,
                "Sent HOVER_ENTER for new hover owner",
                mapOf("entityId" to sourceOfInput.id),
            )
          }
        }
      }
    }
    // With no owner, whichever source arrives first claims hover, even without pressing.
    if (hoveringEntity_ == null) {
      hoveringEntity_ = sourceOfInput
      if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.DEBUG,
            logger.category,
            logger.scopeName,
            "Claiming hover",
            mapOf("entityId" to sourceOfInput.id),
        )
      }
    }
    val isHoverOwner = hoveringEntity_ == sourceOfInput
    // Scroll and the main event go out only for the owner, and only when it is unlocked or locked
    // by itself.
    if ((lockedInputEntity_ == null || lockedInputEntity_ == sourceOfInput) && isHoverOwner) {
      if (scrollDelta.x != 0f || scrollDelta.y != 0f) {
        injectScrollEvent(
            display,
            eventTime,
            panelX,
            panelY,
            scrollDelta.x,
            scrollDelta.y,
            sourceOfInput.id.toInt(),
        )
      }

      if (clicked) {
        if (lockedInputEntity_ == null) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
            SpatialLogger.log(
                SpatialLogger.Level.DEBUG,
                logger.category,
                logger.scopeName,
                "Locking controller",
                mapOf("entityId" to sourceOfInput.id),
            )
          }
          lockedInputEntity_ = sourceOfInput
        }
      } else {
        if (lockedInputEntity_ != null) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
            SpatialLogger.log(
                SpatialLogger.Level.DEBUG,
                logger.category,
                logger.scopeName,
                "Unlocking controller",
                mapOf("entityId" to sourceOfInput.id),
            )
          }
        }
        lockedInputEntity_ = null
      }

      // Event choice: a change to pressed sends DOWN, a change to released sends UP with sound and
      // haptics, a held press sends MOVE, and anything else sends HOVER_MOVE.
      val me =
          if (changed) {
            if (!clicked) { // on release, play the press sound and haptics
              scene_.playSound(SceneAudioAsset.loadLocalFile("data/common/audio/ui_press_direct.ogg"), hitInfo.point)
              // Haptics go to the left hand when a changed click bit is in leftButtonMask, and to
              // the right hand otherwise.
              val isLeft = (changedButtons and ButtonBits.leftButtonMask) != 0
              (ctx.getSystemService(SpatialInterface::class.java) as SpatialInterface)
                  .applyHapticFeedback(
                      if (isLeft) Hand.LEFT else Hand.RIGHT,
                      0.3f,
                      30000000L,
                      128f,
                  )
            }
            val actionOfEvent = if (clicked) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP

            obtainMotionEvent(
                downTime,
                eventTime,
                actionOfEvent,
                panelX,
                panelY,
                sourceOfInput.id.toInt(),
            )
          } else {
            // held button drags with MOVE, otherwise the pointer hovers
            obtainMotionEvent(
                downTime,
                eventTime,
                if (clicked) MotionEvent.ACTION_MOVE else MotionEvent.ACTION_HOVER_MOVE,
                panelX,
                panelY,
                sourceOfInput.id.toInt(),
            )
          }
      me.source = InputDevice.SOURCE_CLASS_POINTER
      display.dispatchEvent(me, !clicked && !changed)
      me.recycle()
    }

    // The stored downTime is what stopInput and hover eviction reuse to end this source's
    // sequence.
    lastMotionInfo_[sourceOfInput] = LastMotionInfo(panelX, panelY, clicked, downTime)
    return true
  }

  /**
   * Only records the scroll for this source. The next onInput turns it into an event through
   * getScrollDelta.
   */
  override fun onPointerEvent(
      receiver: SceneObject,
      hitInfo: HitInfo,
      type: Int,
      sourceOfInput: Entity,
      scrollInfo: Vector2,
      semanticType: Int,
  ) {
    scrollState_.onPointerEvent(sourceOfInput.id, semanticType, scrollInfo)
  }

  /**
   * If the source still owns hover, this sends UP when a press was open, then HOVER_EXIT at the
   * last position. After that it drops the source's record, lock and hover. A source with no
   * record leaves the lock and hover untouched.
   */
  override fun stopInput(receiver: SceneObject, sourceOfInput: Entity, downTime: Long) {
    // Check if the sourceOfInput is same as input started it and release input if we saw
    // it before.
    scrollState_.stop(sourceOfInput.id)
    val last = lastMotionInfo_[sourceOfInput]
    if (last != null) {
      val isHoverOwner = hoveringEntity_ == sourceOfInput
      val hasExclusiveInput =
          (lockedInputEntity_ == null || lockedInputEntity_ == sourceOfInput) && isHoverOwner

      if (hasExclusiveInput) {
        // we have input that we're sending a cancellation for...
        val eventTime = SystemClock.uptimeMillis()
        // The UP is sent without setting a source and with false as the second dispatch argument,
        // unlike the HOVER_EXIT after it.
        if (last.pressed) {
          // let's try to end that event sequence as well
          val upEvt =
              obtainMotionEvent(
                  last.downTime,
                  eventTime,
                  MotionEvent.ACTION_UP,
                  last.lastX,
                  last.lastY,
                  sourceOfInput.id.toInt(),
              )
          val display = getPanelDisplay(receiver)
          display?.dispatchEvent(upEvt, false)
          upEvt.recycle()
        }
        val me =
            obtainMotionEvent(
                last.downTime,
                eventTime,
                MotionEvent.ACTION_HOVER_EXIT,
                last.lastX,
                last.lastY,
                sourceOfInput.id.toInt(),
            )
        me.source = InputDevice.SOURCE_CLASS_POINTER
        val display = getPanelDisplay(receiver)
        display?.dispatchEvent(me, true)
        me.recycle()
      }
      // Removed whether or not events were sent, so a later onInput from this source starts fresh.
      lastMotionInfo_.remove(sourceOfInput)
      if (lockedInputEntity_ == sourceOfInput) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.DEBUG,
              logger.category,
              logger.scopeName,
              "Releasing controller",
              mapOf("entityId" to sourceOfInput.id),
          )
        }
        lockedInputEntity_ = null
      }
      if (hoveringEntity_ == sourceOfInput) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.DEBUG,
              logger.category,
              logger.scopeName,
              "Releasing hover",
              mapOf("entityId" to sourceOfInput.id),
          )
        }
        hoveringEntity_ = null
      }
    }
  }
}
