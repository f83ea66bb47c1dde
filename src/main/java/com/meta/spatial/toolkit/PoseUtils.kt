package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.SceneObject
import kotlin.math.abs
import kotlin.math.min

@Deprecated(
    "Pose-only scale mode is deprecated and will be removed, leaving hierarchy scale as the " +
        "only mode.")
fun isScaleHierarchyApplied(): Boolean = scaleHierarchyApplied()

/**
 * Whether scale is applied through the [TransformParent] hierarchy, as configured on the active
 * `TickTransformSystem`; `true` when there is no system manager or no such system.
 */
fun scaleHierarchyApplied(): Boolean {
  val systemManager = EntityContext.getSystemManager()
  if (systemManager == null) return true

  // A missing TickTransformSystem makes the safe call null, and null != false, so the default is
  // hierarchy scale.
  return systemManager.tryFindSystem(TickTransformSystem::class)?.applyScale != false
}

/** The world pose [child] expressed in the local frame of the [parent] entity. */
fun getRelativePose(parent: Entity, child: Pose): Pose =
    localPoseInFrame(childFrameOf(parent, scaleHierarchyApplied()), child)

/**
 * The pose [child] expressed relative to the pose [parent]:
 * ```
 * getRelativePose(parent, child) = parent^-1 * child
 * ```
 */
fun getRelativePose(parent: Pose, child: Pose): Pose {
  // Only the poses are combined here. No scale is applied, unlike the entity overloads.
  val invParent = parent.inverse()
  return invParent * child
}

/** The absolute transform of the [child] entity expressed in the local frame of [parent]. */
fun getRelativePose(parent: Entity, child: Entity): Pose =
    getRelativePose(parent, getAbsoluteTransform(child))

/**
 * Given a new hierarchy position represented by new `parent`, change `child` entity's
 * [TransformParent] and local [Transform] such that its global absolute [Transform] stays the same.
 *
 * When hierarchy scale is applied, the local [Scale] is also updated so the absolute scale stays
 * the same.
 */
fun reparentChildInWorldCoordinates(parent: Entity, child: Entity) {
  val applyScale = scaleHierarchyApplied()
  // The absolute pose and scale must be read before TransformParent changes. Read afterwards, they
  // would already be measured against the new parent.
  val (absolutePose, absoluteScale) = absoluteTransformAndScale(child, applyScale)
  // The new parent's own world frame is used, not parentFrameOf(child), because the child's
  // TransformParent still points at the old parent here.
  val parentFrame = childFrameOf(parent, applyScale)
  child.setComponent(Transform(localPoseInFrame(parentFrame, absolutePose)))
  child.setComponent(TransformParent(parent))
  if (applyScale) {
    // Dividing by the new parent's accumulated scale keeps the world scale. For example, a world
    // scale of (4,4,4) under a parent at (2,2,2) gives a local scale of (2,2,2).
    child.setComponent(Scale(divideScale(absoluteScale, parentFrame.second)))
  }
}

/**
 * Given a desired target absolute transform represented by [absolutePose] in world coordinates,
 * return the local [Pose] that should be assigned to the [Transform] of [entity] so that its
 * absolute transform equals [absolutePose].
 */
fun getLocalPoseForAbsoluteTransform(entity: Entity, absolutePose: Pose): Pose =
    getLocalPoseForAbsoluteTransform(entity, absolutePose, scaleHierarchyApplied())

/** See [getLocalPoseForAbsoluteTransform] (Pose). */
fun getLocalPoseForAbsoluteTransform(
    entity: Entity,
    absolutePose: Pose,
    applyScale: Boolean,
): Pose {
  // The frame comes from the entity's current TransformParent, so the result is valid only while
  // that parent stays the same.
  return localPoseInFrame(parentFrameOf(entity, applyScale), absolutePose)
}

/**
 * Sets [Transform] component of [entity] to make its world transform equal [worldPose].
 *
 * [Transform] is the local transform relative to [TransformParent]. This function computes
 * [Transform] represented with respect to the parent entity such that the resulting global
 * transform equals [worldPose].
 */
fun setAbsoluteTransform(entity: Entity, worldPose: Pose) {
  // Only Transform is written. Scale is left as is.
  entity.setComponent(Transform(getLocalPoseForAbsoluteTransform(entity, worldPose)))
}

/**
 * Absolute, accumulated world scale for [entity].
 *
 * When hierarchy scale is applied, this is the product of the scales along the hierarchy of
 * [TransformParent]s; otherwise it is the entity's own [Scale].
 */
fun getAbsoluteScale(entity: Entity): Vector3 {
  return absoluteTransformAndScale(entity, scaleHierarchyApplied()).second
}

/**
 * Returns the raw local [Scale] needed to produce [absoluteScale] as entity's absolute world scale.
 *
 * This function is the inverse of [getAbsoluteScale]: with hierarchy scale applied,
 * `getAbsoluteScale(entity) = localScale * parentAbsoluteScale`, so dividing the desired absolute
 * scale by the parent's absolute world scale gives the local scale to write back into [Scale].
 * Without hierarchy scale, [absoluteScale] is returned unchanged.
 */
fun getLocalScaleForAbsoluteScale(entity: Entity, absoluteScale: Vector3): Vector3 =
    if (scaleHierarchyApplied()) {
      // parentFrameOf includes the scale of a referenced node, so the node's scale is divided out
      // as well.
      val (_, parentScale) = parentFrameOf(entity, applyScale = true)
      divideScale(absoluteScale, parentScale)
    } else {
      absoluteScale
    }

/**
 * Sets [Scale] component of [entity] to make its absolute world scale equal [scale].
 *
 * With hierarchy scale applied, [Scale] is the local scale relative to [TransformParent], so it is
 * computed such that the resulting absolute world scale equals [scale].
 */
fun setAbsoluteScale(entity: Entity, scale: Vector3) {
  entity.setComponent(Scale(getLocalScaleForAbsoluteScale(entity, scale)))
}

/**
 * The world frame of [parent] that its children are placed in, or [Pose()][Pose] at scale 1 when
 * [parent] is [Entity.nullEntity].
 */
private fun childFrameOf(parent: Entity, applyScale: Boolean): Pair<Pose, Vector3> =
    if (parent == Entity.nullEntity()) Pair(Pose(), Vector3(1.0f, 1.0f, 1.0f))
    else
        if (applyScale) composeScaledWorldTransform(parent)
        else Pair(composePoseOnlyWorldTransform(parent), Vector3(1f, 1f, 1f))

/**
 * The world frame that [entity] is placed in, expressed as a ([Pose], [Vector3]) scale frame.
 *
 * This is the frame of the entity's [TransformParent], composed with the referenced node of the
 * parent's scene object if there is one. Without [TransformParent] or with a null parent, the
 * identity frame at scale 1 is returned.
 *
 * Scale is always returned as (1,1,1) if [applyScale] is false.
 */
private fun parentFrameOf(entity: Entity, applyScale: Boolean): Pair<Pose, Vector3> {
  val parentRef =
      entity.tryReadIntoComponent(
          entity.dataModel.getOrCreatePool(TransformParent::class).borrow(entity.id),
          requireNotNull(EntityContext.getComponentManager()).typeID(TransformParent::class),
      ) as TransformParent? ?: return Pair(Pose(), Vector3(1f))

  val parentEntity = parentRef.entity
  if (parentEntity == Entity.nullEntity()) return Pair(Pose(), Vector3(1f, 1f, 1f))

  // This recurses through composeScaledWorldTransform and parentFrameOf, once per ancestor, until
  // an entity without a parent or with the null entity as parent is reached.
  val (parentAbsolutePose, parentAbsoluteScale) = childFrameOf(parentEntity, applyScale)
  val (nodePose, nodeScale) =
      resolveNodeTransform(parentEntity, parentRef) ?: return Pair(parentAbsolutePose, parentAbsoluteScale)

  // Without hierarchy scale, the node offset is scaled by the parent's own local scale
  val parentEntityScale =
      if (applyScale) parentAbsoluteScale
      else (parentEntity
              .tryReadIntoComponent(
                  parentEntity.dataModel.getOrCreatePool(Scale::class).borrow(parentEntity.id),
                  requireNotNull(EntityContext.getComponentManager()).typeID(Scale::class),
              ) as Scale?)
              ?.scale ?: Vector3(1f, 1f, 1f)

  val parentAbsolutePosePostMult = parentAbsolutePose.t
  val parentAbsoluteRotationPostMult = parentAbsolutePose.q

  val nodePosePostMult =
      Vector3(
          parentEntityScale.x * nodePose.t.x,
          parentEntityScale.y * nodePose.t.y,
          parentEntityScale.z * nodePose.t.z)
  val nodeRotationPostMult = nodePose.q

  // For a parent at t=(1,0,0), identity rotation and scale 2, a node at t=(0,1,0) puts the frame
  // origin at (1,2,0).
  val combinedFramePose =
      parentAbsolutePosePostMult + parentAbsoluteRotationPostMult * nodePosePostMult
  val combinedFrameRotation = parentAbsoluteRotationPostMult * nodeRotationPostMult
  val scale =
      if (applyScale)
          Vector3(
              parentAbsoluteScale.x * nodeScale.x,
              parentAbsoluteScale.y * nodeScale.y,
              parentAbsoluteScale.z * nodeScale.z)
      else (Vector3(1f, 1f, 1f))
  return Pair(Pose(combinedFramePose, combinedFrameRotation), scale)
}

/**
 * Expresses an absolute [worldPose] in the coordinate frame described by ([Pose], [Vector3])
 * coordinates:
 * ```
 *   t_local = (P.q.inverse() * (worldPose.t - P.t)) / scale
 *   r_local = P.q.inverse() * worldPose.q
 * ```
 * where `scale` is the accumulated scale of the frame.
 */
private fun localPoseInFrame(frame: Pair<Pose, Vector3>, worldPose: Pose): Pose {
  val (parentPose, scale) = frame
  val invRotation = parentPose.q.inverse()

  // This undoes composeScaledWorldTransform. For a frame at t=(1,0,0), identity rotation and scale
  // 2, a world t of (3,0,0) becomes a local t of (1,0,0).
  val translatedWorldPose = worldPose.t - parentPose.t
  val rotatedTranslatedWorldPose = invRotation * translatedWorldPose
  return Pose(
      divideScale(rotatedTranslatedWorldPose, scale),
      invRotation * worldPose.q)
}

/** Component-wise [value] / [scale], leaving an axis unchanged where the scale is zero. */
private fun divideScale(value: Vector3, scale: Vector3): Vector3 =
    Vector3(
        if (scale.x == 0f) value.x else value.x / scale.x,
        if (scale.y == 0f) value.y else value.y / scale.y,
        if (scale.z == 0f) value.z else value.z / scale.z)

/**
 * Absolute, accumulated world pose for [entity].
 *
 * The value is computed as the accumulated value implied by hierarchy of [TransformParent]s.
 */
fun getAbsoluteTransform(entity: Entity): Pose {
  return if (scaleHierarchyApplied()) {
    composeScaledWorldTransform(entity).first
  } else {
    composePoseOnlyWorldTransform(entity)
  }
}

/**
 * World pose of [entity], composed from the local [Transform]s up the [TransformParent] chain
 * without hierarchy scale. Node offsets are scaled by the owning entity's local [Scale].
 */
private fun composePoseOnlyWorldTransform(entity: Entity): Pose {
  var currentEntity = entity
  if (currentEntity == Entity.nullEntity()) return Pose()

  val transform = currentEntity.getComponent<Transform>()

  while (true) {
    // Check if we can find a parent. If not, break
    if (!currentEntity.dataModel.hasKey(
        currentEntity.id,
        requireNotNull(EntityContext.getComponentManager()).typeID(TransformParent::class))) break

    // Read the parent
    val parent = currentEntity.getComponent<TransformParent>()
    currentEntity = parent.entity

    // If the parent is the null entity, we're done
    if (currentEntity == Entity.nullEntity()) break

    // Find the frame for the target entity-node reference.
    val pTransform = currentEntity.getComponent<Transform>()
    // In pose-only mode, only the node's translation is scaled, by the owning entity's local
    // Scale. The node's own scale is dropped.
    val pOffset: Pose? = resolveNodeTransform(currentEntity, parent)?.first?.let { nodePose ->
      val nodeScale =
          (currentEntity.tryReadIntoComponent(
              currentEntity.dataModel.getOrCreatePool(Scale::class).borrow(currentEntity.id),
              requireNotNull(EntityContext.getComponentManager()).typeID(Scale::class),
          ) as Scale?)
              ?.scale ?: Vector3(1f, 1f, 1f)
      Pose(
        Vector3(nodeScale.x * nodePose.t.x, nodeScale.y * nodePose.t.y, nodeScale.z * nodePose.t.z),
        nodePose.q,
      )
    }

    // If there is no node offset, compose directly
    if (pOffset == null) {
      // The parent is applied on the left, so each pass moves the accumulated pose one level up
      // the chain toward world space.
      transform.transform =
        Pose(
          pTransform.transform.t + pTransform.transform.q * transform.transform.t,
          pTransform.transform.q * transform.transform.q,
        )
      // continue skips the node-frame composition below. Without it, the parent transform would be
      // applied twice.
      continue
    }

    // If there is a node, compose through the node's frame first
    val nodeResolvedFrame =
      Pose(
        pTransform.transform.t + pTransform.transform.q * pOffset.t,
        pTransform.transform.q * pOffset.q,
      )

    transform.transform =
      Pose(
        nodeResolvedFrame.t + nodeResolvedFrame.q * transform.transform.t,
        nodeResolvedFrame.q * transform.transform.q,
      )
  }
  return transform.transform
}

/**
 * The global pose and scale of the node that [parentRef] references by name or index on the
 * scene object of [parentEntity].
 *
 * Returns `null` if no node is referenced or the scene object or node is unavailable, so the caller
 * composes without a node term. Resolves the node's global matrix via
 * [SceneObject.getNodeGlobalMatrix], using the `SceneObjectSystem` to access the [SceneObject] for
 * [parentEntity].
 */
private fun resolveNodeTransform(
    parentEntity: Entity,
    parentRef: TransformParent,
): Pair<Pose, Vector3>? {
  val nodeNameRaw = parentRef.nodeName
  val nodeIndexRaw = parentRef.nodeIndex
  // An empty name together with a negative index means no node is referenced. When both are set,
  // the name takes precedence over the index.
  if (nodeNameRaw.isEmpty() && nodeIndexRaw < 0) return null

  val sceneObject =
      EntityContext.getSystemManager()
          ?.tryFindSystem(SceneObjectSystem::class)
          ?.getSceneObject(parentEntity)
          ?.getNow(null) ?: return null
  val matrix =
    if (nodeNameRaw.isEmpty()) sceneObject.getNodeGlobalMatrix(nodeIndexRaw)
    else sceneObject.getNodeGlobalMatrix(nodeNameRaw)
  if (matrix == null) return null

  return decomposeNodeMatrix(matrix)
}

/**
 * Decomposes a node's global matrix into a ([Pose], [Vector3]) frame.
 *
 * The translation is `(m30, m31, -m32)` (the Z is negated). The rows `(m00, m01, m02)`,
 * `(m10, m11, m12)` and `(m20, m21, m22)` are the scaled axes; their lengths give the scale, with
 * the X scale negated when the axes form a mirrored basis. The rotation is taken from the
 * normalized axes and converted by negating its X and Y components.
 *
 * Degenerate guard: if any scale axis is (nearly) zero, the rotation is identity, so no division by
 * zero produces NaN.
 */
private fun decomposeNodeMatrix(matrix: Matrix44): Pair<Pose, Vector3> {
  val translate = Vector3(matrix.m30, matrix.m31, -matrix.m32)
  val rAxisX = Vector3(matrix.m00, matrix.m01, matrix.m02)
  val rAxisY = Vector3(matrix.m10, matrix.m11, matrix.m12)
  val rAxisZ = Vector3(matrix.m20, matrix.m21, matrix.m22)

  val localCrossZ = rAxisY.cross(rAxisZ)
  // The triple product X·(Y×Z) is the sign of the 3x3 determinant, so a negative value means the
  // axes form a mirrored basis. The mirror is placed on the X scale alone.
  val isMirrored = (rAxisX.x * localCrossZ.x + rAxisX.y * localCrossZ.y + rAxisX.z * localCrossZ.z) < 0f

  val scale =
      Vector3(
          if (isMirrored) -rAxisX.length() else rAxisX.length(),
          rAxisY.length(),
          rAxisZ.length(),
      )

  // The scale is still returned even when the rotation falls back to identity. A zero axis later
  // passes through divideScale unchanged instead of producing Infinity or NaN.
  if (min(abs(scale.x), min(abs(scale.y), abs(scale.z))) <= DEGENERATE_AXIS) {
    return Pair(Pose(translate, Quaternion(1f, 0f, 0f, 0f)), scale)
  }

  // A negative X scale flips the X axis here, so the three divided axes form a proper rotation
  // that fromRotationMatrix can handle.
  val orthoAxisX = rAxisX / scale.x
  val orthoAxisY = rAxisY / scale.y
  val orthoAxisZ = rAxisZ / scale.z

  val handedRotation =
      Quaternion.fromRotationMatrix(
          arrayOf(
              floatArrayOf(orthoAxisX.x, orthoAxisX.y, orthoAxisX.z),
              floatArrayOf(orthoAxisY.x, orthoAxisY.y, orthoAxisY.z),
              floatArrayOf(orthoAxisZ.x, orthoAxisZ.y, orthoAxisZ.z),
          ),
      )
      .normalize()
  // Negating x and y matches the Z negation of the translation. Reflecting through the XY plane
  // maps a rotation (w, x, y, z) to (w, -x, -y, z).
  val rotation =
      Quaternion(handedRotation.w, -handedRotation.x, -handedRotation.y, handedRotation.z)

  return Pair(Pose(translate, rotation), scale)
}

@Deprecated(
    message = "Use getAbsoluteTransform and getAbsoluteScale.",
    replaceWith = ReplaceWith("Pair(getAbsoluteTransform(entity), getAbsoluteScale(entity))"))
fun getAbsoluteScaledTransform(entity: Entity): Pair<Pose, Vector3> =
    absoluteTransformAndScale(entity, scaleHierarchyApplied())

@Deprecated(
    message =
        "Pose-only scale mode is deprecated and will be removed. In the active scale mode, use " +
            "getAbsoluteTransform and getAbsoluteScale; they return the same result only when " +
            "applyScale matches the active mode.")
fun getAbsoluteScaledTransform(entity: Entity, applyScale: Boolean): Pair<Pose, Vector3> =
    absoluteTransformAndScale(entity, applyScale)

/**
 * Absolute world pose and scale of [entity]; without [applyScale] the scale is the entity's own
 * local [Scale].
 */
fun absoluteTransformAndScale(
    entity: Entity,
    applyScale: Boolean,
): Pair<Pose, Vector3> {
  // The null entity is handled inside composeScaledWorldTransform, which returns the identity
  // frame at scale 1.
  if (applyScale) return composeScaledWorldTransform(entity)
  // Without hierarchy scale, the returned scale is only the entity's own Scale, with no factor
  // from any ancestor.
  if (entity == Entity.nullEntity()) return Pair(Pose(), Vector3(1f, 1f, 1f))

  val scale =
      (entity.tryReadIntoComponent(
                entity.dataModel.getOrCreatePool(Scale::class).borrow(entity.id),
                requireNotNull(EntityContext.getComponentManager()).typeID(Scale::class),
            ) as Scale?)
          ?.scale ?: Vector3(1f, 1f, 1f)
  return Pair(composePoseOnlyWorldTransform(entity), scale)
}

/**
 * Absolute, accumulated world [Pose] and scale for [entity] with hierarchy scale applied.
 *
 * The local translation is scaled by the parent's accumulated scale before it is rotated into the
 * parent's frame, and the scale accumulates by component-wise multiplication along the same
 * [TransformParent] hierarchy that composes the pose.
 */
private fun composeScaledWorldTransform(entity: Entity): Pair<Pose, Vector3> {
  if (entity == Entity.nullEntity()) return Pair(Pose(), Vector3(1f, 1f, 1f))

  val (parentWorldPose, parentWorldScale) = parentFrameOf(entity, applyScale = true)
  val localPose =
      (entity.tryReadIntoComponent(
              entity.dataModel.getOrCreatePool(Transform::class).borrow(entity.id),
              requireNotNull(EntityContext.getComponentManager()).typeID(Transform::class),
          ) as Transform?)
          ?.transform ?: Pose()
  val localScale =
      (entity.tryReadIntoComponent(
              entity.dataModel.getOrCreatePool(Scale::class).borrow(entity.id),
              requireNotNull(EntityContext.getComponentManager()).typeID(Scale::class),
          ) as Scale?)
          ?.scale ?: Vector3(1f, 1f, 1f)

  val parentWorldPosePostMult = parentWorldPose.t
  val parentWorldRotationPostMult = parentWorldPose.q

  // The local translation is scaled by the parent's world scale before it is rotated. For example,
  // a parent at t=(0,0,5), identity rotation and scale 2, with local t=(1,0,0), gives a world t of
  // (2,0,5).
  val localPosePostMult = Vector3(parentWorldScale.x * localPose.t.x, parentWorldScale.y * localPose.t.y, parentWorldScale.z * localPose.t.z)
  val localRotationPostMult = localPose.q

  val composedWorldPose =
      parentWorldPosePostMult + parentWorldRotationPostMult * localPosePostMult
  val composedWorldRotation = parentWorldRotationPostMult * localRotationPostMult

  // Scale accumulates per axis, independent of the rotations between levels. For example, (2,1,1)
  // under (1,3,1) gives (2,3,1).
  val absoluteScale =
      Vector3(
        parentWorldScale.x * localScale.x,
        parentWorldScale.y * localScale.y,
        parentWorldScale.z * localScale.z,
      )
  return Pair(Pose(composedWorldPose, composedWorldRotation), absoluteScale)
}

/** Threshold below which a decomposed scale axis is treated as zero. */
private const val DEGENERATE_AXIS = 1e-8f
