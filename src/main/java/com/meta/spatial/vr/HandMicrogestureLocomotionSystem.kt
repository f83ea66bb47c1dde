/*
 * Turns thumb microgestures from the local player's avatar hands into locomotion: pivoting the
 * view, stepping it along the floor, and aiming and firing a teleport. Each execute reads both
 * hands and settles which hand holds the navigation claim. While the claiming hand makes a fist,
 * its swipes are applied; its teleport target is then refreshed and a tap teleports. Frames share
 * activeHand, lastValidTarget, enabled, translationMode and teleporter. A tap from the other hand,
 * or from either hand when none holds the claim, takes the claim. Opening the fist, or losing the
 * hand's entity or Microgestures component, drops the claim and hides the teleport visuals.
 */
package com.meta.spatial.vr

import android.util.Log
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException
import com.meta.spatial.core.Hand
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.MicrogestureBits
import com.meta.spatial.toolkit.Microgestures
import com.meta.spatial.toolkit.PlayerBodyAttachmentSystem
import com.meta.spatial.toolkit.Transform

/**
 * pivotDegrees is applied as a signed yaw delta per swipe (−45 for left, +45 for right by
 * default). stepDistanceMeters is the horizontal distance moved per forward or back swipe.
 */
public class HandMicrogestureLocomotionSystem(
    public val pivotDegrees: Float = 45f,
    public val stepDistanceMeters: Float = 0.5f,
) : SystemBase() {

  public enum class NavigationAction {
    None,
    PivotLeft,
    PivotRight,
    StepForward,
    StepBack,
  }

  /**
   * Holds flags for one frame. The all-false default stands in for a missing hand, so that hand
   * can neither claim nor keep the claim.
   */
  public data class HandGestureState(
      val tap: Boolean = false,
      val swipeLeft: Boolean = false,
      val swipeRight: Boolean = false,
      val swipeForward: Boolean = false,
      val swipeBack: Boolean = false,
      val isFist: Boolean = false,
  )

  /**
   * Both hands are null when no avatar body could be read.
   */
  private data class HandEntities(
      val left: Entity?,
      val right: Entity?,
  )

  /**
   * Null means no hand holds the claim. Only claimNavigationInput sets it and only exitLocomotion
   * clears it.
   */
  private var activeHand: Hand? = null
  /**
   * Latest result of teleporter.updateTarget, which teleportToLastValidTarget consumes. It is
   * cleared whenever the claim drops, locomotion is disabled or teleport mode is turned off.
   */
  private var lastValidTarget: HitInfo? = null
  private var enabled = true
  /**
   * teleportEnabled gates target updates and teleporting; stepEnabled gates forward and back
   * swipes.
   */
  private var translationMode = HandTranslationMode.TeleportAndStep
  private var teleporter: LocomotionTeleportHandler = LocomotionTeleporter()

  override fun execute() {
    if (!enabled) {
      exitLocomotion()
      lastValidTarget = null
      return
    }

    // Microgestures are read from both hands every frame so that the unclaimed hand can take over
    // with a tap.
    val hands = readHands()
    val leftGestures = hands.left?.let { readGestureState(Hand.LEFT, it) } ?: HandGestureState()
    val rightGestures =
        hands.right?.let { readGestureState(Hand.RIGHT, it) } ?: HandGestureState()

    var shouldTeleport = false

    // Example: with LEFT claimed, a right tap moves the claim to RIGHT and applies no gesture this
    // frame. A left fist with a left swipe calls pivot(-pivotDegrees). A left hand without a fist
    // exits.
    when (activeHand) {
      null -> {
        if (leftGestures.tap) {
          claimNavigationInput(Hand.LEFT)
        } else if (rightGestures.tap) {
          claimNavigationInput(Hand.RIGHT)
        }
      }
      Hand.LEFT -> {
        if (rightGestures.tap) {
          claimNavigationInput(Hand.RIGHT)
        } else if (leftGestures.isFist) {
          applyNavigationGesture(leftGestures)
          // A tap made while holding the fist asks for a teleport. processTranslation performs it
          // later this frame, after refreshing the target.
          shouldTeleport = leftGestures.tap
        } else {
          exitLocomotion()
        }
      }
      Hand.RIGHT -> {
        if (leftGestures.tap) {
          claimNavigationInput(Hand.LEFT)
        } else if (rightGestures.isFist) {
          applyNavigationGesture(rightGestures)
          shouldTeleport = rightGestures.tap
        } else {
          exitLocomotion()
        }
      }
    }

    // Looked up after the claim logic so that it reflects a claim taken or dropped this frame.
    val activeHandEntity = getActiveHandEntity(hands)
    if (activeHand != null && activeHandEntity == null) {
      exitLocomotion()
    }
    // A claimed hand that has lost its Microgestures component gives up the claim.
    if (activeHandEntity != null &&
        !activeHandEntity.dataModel.hasKey(
            activeHandEntity.id,
            requireNotNull(EntityContext.getComponentManager()).typeID(Microgestures::class),
        )
    ) {
      exitLocomotion()
    }
    // Without a claimed hand entity there is nothing to aim from, so the stale target is
    // discarded.
    if (activeHand == null || activeHandEntity == null) {
      lastValidTarget = null
      return
    }

    processTranslation(activeHandEntity, shouldTeleport)
  }

  /**
   * Drops any current claim whether locomotion is being turned on or off.
   */
  public fun enableHandLocomotion(enabled: Boolean) {
    this.enabled = enabled
    exitLocomotion()
  }

  public fun setHandTranslationMode(mode: HandTranslationMode) {
    // True only when teleporting goes from on to off while a claim is held. Only in that case are
    // the visuals still on screen and in need of hiding.
    val wasTeleporting = translationMode.teleportEnabled && !mode.teleportEnabled && activeHand != null
    translationMode = mode
    if (!mode.teleportEnabled) {
      lastValidTarget = null
      if (wasTeleporting) {
        teleporter.hideVisuals()
      }
    }
  }

  /** True while a hand has an active navigation claim. */
  public fun areHandsInUse(): Boolean = enabled && activeHand != null

  internal fun setTeleporter(teleporter: LocomotionTeleportHandler) {
    this.teleporter = teleporter
  }

  /**
   * Sets the claim only; the target and visuals are left as they are.
   */
  internal fun claimNavigationInput(hand: Hand) {
    activeHand = hand
  }

  internal fun processTranslation(activeEntity: Entity, shouldTeleport: Boolean) {
    // With teleport off, neither the target nor the visuals are updated.
    if (!translationMode.teleportEnabled) return

    // The target is refreshed before teleporting, so a tap teleports to this frame's aim.
    updateTeleportTarget(activeEntity)
    if (shouldTeleport) {
      teleportToLastValidTarget()
    }
  }

  /**
   * The avatar body is recycled once its hand entities are taken. A missing system or body yields
   * two null hands.
   */
  private fun readHands(): HandEntities =
      systemManager.tryFindSystem(PlayerBodyAttachmentSystem::class)
          ?.tryGetLocalPlayerAvatarBody()
          ?.let { avatarBody ->
            HandEntities(avatarBody.leftHand, avatarBody.rightHand).also { avatarBody.recycle() }
          }
          ?: HandEntities(null, null)

  /**
   * A hand that maps to the null entity is treated as absent.
   */
  private fun getActiveHandEntity(hands: HandEntities): Entity? =
      when (activeHand) {
        null -> null
        Hand.LEFT -> hands.left
        Hand.RIGHT -> hands.right
      }?.takeIf { it != Entity.nullEntity() }

  private fun readGestureState(hand: Hand, handEntity: Entity): HandGestureState {
    if (handEntity == Entity.nullEntity()) {
      return HandGestureState()
    }

    val microgestures = handEntity.tryReadMicrogestures() ?: return HandGestureState()
    // Only bits that are both set and changed this frame count, so a held gesture triggers once.
    // Example: state 0b0101 and changed 0b0100 give 0b0100. isFist is read unmasked, so it works
    // as a held state.
    val current = microgestures.microgestureState and microgestures.changedMicrogestures
    val isFist = microgestures.isFist()
    // All values needed are read into locals before the component is recycled.
    microgestures.recycle()

    return when (hand) {
      Hand.LEFT ->
          HandGestureState(
              tap = current.hasGesture(MicrogestureBits.leftMicrogestureTapThumb),
              swipeLeft = current.hasGesture(MicrogestureBits.leftMicrogestureSwipeLeft),
              swipeRight = current.hasGesture(MicrogestureBits.leftMicrogestureSwipeRight),
              swipeForward = current.hasGesture(MicrogestureBits.leftMicrogestureSwipeForward),
              swipeBack = current.hasGesture(MicrogestureBits.leftMicrogestureSwipeBack),
              isFist = isFist,
          )
      Hand.RIGHT ->
          HandGestureState(
              tap = current.hasGesture(MicrogestureBits.rightMicrogestureTapThumb),
              swipeLeft = current.hasGesture(MicrogestureBits.rightMicrogestureSwipeLeft),
              swipeRight = current.hasGesture(MicrogestureBits.rightMicrogestureSwipeRight),
              swipeForward = current.hasGesture(MicrogestureBits.rightMicrogestureSwipeForward),
              swipeBack = current.hasGesture(MicrogestureBits.rightMicrogestureSwipeBack),
              isFist = isFist,
          )
    }
  }

  /**
   * Returns null when the entity has no Microgestures or when a GetComponentException reports a
   * partial read. The exception is wrapped with a readable message, logged and skipped. Any other
   * failure is wrapped without that cause and rethrown by the outer catch.
   */
  private fun Entity.tryReadMicrogestures(): Microgestures? {
    if (!dataModel.hasKey(
        id, requireNotNull(EntityContext.getComponentManager()).typeID(Microgestures::class))) {
      return null
    }

    return try {
      val component: ComponentBase =
          try {
            readIntoComponent(dataModel.getOrCreatePool(Microgestures::class).borrow(id))
          } catch (exception: GetComponentException) {
            val prefix = "Failed to get component ${Microgestures::class.java.name} for entity $this"
            val attributeId = exception.attributeId
            val errorMessage =
                if (attributeId == null) {
                  "$prefix: ${exception.message ?: "Unknown error"}"
                } else {
                  // Resolve a readable attribute name from the component companion's metadata
                  val attributeName =
                      try {
                        (Microgestures::class.java.getDeclaredField("Companion").get(null)
                                as? ComponentCompanion)
                            ?.attributeMetaData()
                            ?.get(attributeId)
                            ?.second
                      } catch (e: Exception) {
                        null
                      }
                  val detail =
                      "Error retrieving attribute: [" +
                          (if (attributeName != null) "Attribute: \"$attributeName\""
                          else "Attribute ID: ${exception.attributeId}") +
                          "] from component: [${Microgestures::class.java.name}]"
                  "$prefix. $detail: ${exception.message ?: "Unknown error"}"
                }
            throw RuntimeException(errorMessage, exception)
          } catch (exception: Exception) {
            throw RuntimeException(
                "Failed to get component ${Microgestures::class.java} for entity $this", exception)
          }
      // A ClassCastException here has no GetComponentException cause, so it is rethrown.
      component as Microgestures
    } catch (exception: RuntimeException) {
      // A partial read arrives wrapped by the inner catch; any other failure is thrown on.
      if (exception.cause !is GetComponentException) throw exception
      Log.w(
          TAG,
          "Skipping hand locomotion: Microgestures for hand $id is partial",
          exception,
      )
      null
    }
  }

  /**
   * A missing or partial Transform hides the visuals and clears the target. Otherwise the result
   * of updateTarget, which may be null, replaces the target, and the Transform is recycled after
   * use.
   */
  private fun updateTeleportTarget(handEntity: Entity) {
    val transform = handEntity.tryReadTransform()
    if (transform == null) {
      teleporter.hideVisuals()
      lastValidTarget = null
      return
    }
    lastValidTarget = teleporter.updateTarget(scene, transform, true)
    transform.recycle()
  }

  /**
   * Same pattern as tryReadMicrogestures, applied to Transform.
   */
  private fun Entity.tryReadTransform(): Transform? {
    if (!dataModel.hasKey(
        id, requireNotNull(EntityContext.getComponentManager()).typeID(Transform::class))) {
      return null
    }

    return try {
      val component: ComponentBase =
          try {
            readIntoComponent(dataModel.getOrCreatePool(Transform::class).borrow(id))
          } catch (exception: GetComponentException) {
            val prefix = "Failed to get component ${Transform::class.java.name} for entity $this"
            val attributeId = exception.attributeId
            val errorMessage =
                if (attributeId == null) {
                  "$prefix: ${exception.message ?: "Unknown error"}"
                } else {
                  // Resolve a readable attribute name from the component companion's metadata
                  val attributeName =
                      try {
                        (Transform::class.java.getDeclaredField("Companion").get(null)
                                as? ComponentCompanion)
                            ?.attributeMetaData()
                            ?.get(attributeId)
                            ?.second
                      } catch (e: Exception) {
                        null
                      }
                  val detail =
                      "Error retrieving attribute: [" +
                          (if (attributeName != null) "Attribute: \"$attributeName\""
                          else "Attribute ID: ${exception.attributeId}") +
                          "] from component: [${Transform::class.java.name}]"
                  "$prefix. $detail: ${exception.message ?: "Unknown error"}"
                }
            throw RuntimeException(errorMessage, exception)
          } catch (exception: Exception) {
            throw RuntimeException(
                "Failed to get component ${Transform::class.java} for entity $this", exception)
          }
      component as Transform
    } catch (exception: RuntimeException) {
      // A partial read arrives wrapped by the inner catch; any other failure is thrown on.
      if (exception.cause !is GetComponentException) throw exception
      Log.w(
          TAG,
          "Skipping hand locomotion: Transform for hand $id is partial",
          exception,
      )
      null
    }
  }

  private fun teleportToLastValidTarget() {
    // Does nothing when no target was found this frame.
    val target = lastValidTarget ?: return
    teleporter.teleport(scene, target)
  }

  private fun pivot(deltaRotation: Float) {
    // Passes zero as the first argument and the signed degrees as the second.
    scene.updateViewOrigin(0f, deltaRotation)
  }

  private fun step(deltaMeters: Float) {
    val rotation: Quaternion = scene.getViewerPose().q
    val forward = Vector3.forward

    // Rotate the forward vector by the viewer orientation (q * v * conjugate(q))
    val tx = rotation.w * forward.x + rotation.y * forward.z - rotation.z * forward.y
    val ty = rotation.w * forward.y + rotation.z * forward.x - rotation.x * forward.z
    val tz = rotation.w * forward.z + rotation.x * forward.y - rotation.y * forward.x
    val tw = -rotation.x * forward.x - rotation.y * forward.y - rotation.z * forward.z
    val rotated =
        Vector3(
            tx * rotation.w + tw * -rotation.x + ty * -rotation.z - tz * -rotation.y,
            ty * rotation.w + tw * -rotation.y + tz * -rotation.x - tx * -rotation.z,
            tz * rotation.w + tw * -rotation.z + tx * -rotation.y - ty * -rotation.x,
        )

    // Dropping the vertical part keeps steps on the horizontal plane. When looking straight up or
    // down the length is near zero, and the step is skipped.
    val stepDirection = Vector3(rotated.x, 0f, rotated.z)
    if (stepDirection.length() < MIN_FORWARD_LENGTH) {
      return
    }

    // After normalizing, the step covers deltaMeters at any pitch. Example: at 60° pitch the
    // horizontal length is 0.5 and is scaled back up to 1.
    val normalized = stepDirection.normalize()
    val viewOrigin = scene.getViewOrigin()
    // Height and scene rotation are kept; only x and z move.
    scene.setViewOrigin(
        viewOrigin.x + normalized.x * deltaMeters,
        viewOrigin.y,
        viewOrigin.z + normalized.z * deltaMeters,
        scene.getViewSceneRotation(),
    )
  }

  /**
   * The first matching flag wins, in the order left, right, forward, back. Example: swipeLeft and
   * swipeForward together give PivotLeft. With stepping off, forward and back give None while
   * pivots still apply.
   */
  internal fun resolveNavigationAction(gestures: HandGestureState): NavigationAction =
      when {
        gestures.swipeLeft -> NavigationAction.PivotLeft
        gestures.swipeRight -> NavigationAction.PivotRight
        gestures.swipeForward ->
            if (translationMode.stepEnabled) NavigationAction.StepForward else NavigationAction.None
        gestures.swipeBack ->
            if (translationMode.stepEnabled) NavigationAction.StepBack else NavigationAction.None
        else -> NavigationAction.None
      }

  private fun applyNavigationGesture(gestures: HandGestureState) {
    when (resolveNavigationAction(gestures)) {
      NavigationAction.None -> Unit
      NavigationAction.PivotLeft -> pivot(-pivotDegrees)
      NavigationAction.PivotRight -> pivot(pivotDegrees)
      NavigationAction.StepForward -> {
        step(stepDistanceMeters)
      }
      NavigationAction.StepBack -> {
        step(-stepDistanceMeters)
      }
    }
  }

  private fun exitLocomotion() {
    // Hides the visuals only when a claim was held with teleport on, so calling this on every
    // disabled frame does not hide them again.
    val wasTeleporting = translationMode.teleportEnabled && activeHand != null
    activeHand = null
    lastValidTarget = null
    if (wasTeleporting) {
      teleporter.hideVisuals()
    }
  }

  /**
   * True when any bit of the mask is set.
   */
  private fun Int.hasGesture(bit: Int): Boolean = (this and bit) != 0

  public companion object {
    private const val TAG = "HandMicrogestureLocomotionSystem"
    /**
     * Smallest horizontal forward length at which a step is still taken.
     */
    private const val MIN_FORWARD_LENGTH = 0.0001f
  }
}
