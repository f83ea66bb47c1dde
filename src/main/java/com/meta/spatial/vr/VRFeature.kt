/*
 * Builds the VR input and locomotion systems for the spatial runtime, with the input path fixed by
 * the constructor arguments. One LocomotionTeleporter is shared by the locomotion system,
 * registered early, and the optional hand microgesture system, registered in the regular phase.
 * The ISDK systems and their components are created only on the interaction-SDK path. Native
 * libraries are loaded in preRuntimeOnCreate, before the runtime creates anything.
 */
package com.meta.spatial.vr

import android.content.Context
import android.os.Bundle
import com.meta.spatial.core.AbstractSpatialFeature
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SystemBase
import com.meta.spatial.isdk.IsdkSystems

/**
 * Enables VR input and locomotion.
 *
 * Input path:
 * - `INTERACTION_SDK`: registers IsdkSystems, fed by the locomotion system's controller input.
 * - `SIMPLE_CONTROLLER`: registers a minimal InputSystem without ISDK.
 */
class VRFeature(
    val ctx: Context,
    val locomotionSystemControlsChoice: LocomotionControls = LocomotionControls.Right,
    val shouldConsumeLeftRightInput: Boolean = true,
    val inputSystemType: VrInputSystemType = VrInputSystemType.INTERACTION_SDK,
    val handMicrogestureLocomotion: Boolean = true,
) : AbstractSpatialFeature() {
  /**
   * Created once per feature, so teleports from controller locomotion and from microgestures go
   * through the same instance.
   */
  private val locomotionTeleporter = LocomotionTeleporter()

  /**
   * Null unless INTERACTION_SDK is chosen, which is why the later methods use ?.let and why the
   * INTERACTION_SDK branch can safely use !!.
   */
  private val isdkSystems: IsdkSystems? =
      if (inputSystemType == VrInputSystemType.INTERACTION_SDK) IsdkSystems(ctx) else null

  internal val handMicrogestureLocomotionSystem: HandMicrogestureLocomotionSystem? =
      if (handMicrogestureLocomotion) HandMicrogestureLocomotionSystem() else null

  /**
   * Each call builds a new LocomotionSystem and places it first in the list, ahead of whichever
   * input systems depend on it.
   */
  override fun earlySystemsToRegister(): List<SystemBase> {
    val locomotionSystem = LocomotionSystem(locomotionSystemControlsChoice, shouldConsumeLeftRightInput)
    locomotionSystem.setTeleporter(locomotionTeleporter)

    val list = mutableListOf<SystemBase>(locomotionSystem)

    when (inputSystemType) {
      VrInputSystemType.INTERACTION_SDK -> {
        // The handler receives both the locomotion system and this feature, so ISDK controller
        // input is routed into locomotion.
        list.addAll(
            isdkSystems!!.earlySystemsToRegister(ControllerInputHandler(locomotionSystem, this))
        )
      }
      VrInputSystemType.SIMPLE_CONTROLLER -> {
        list.add(InputSystem(locomotionSystem, ctx))
      }
    }

    return list
  }

  override fun systemsToRegister(): List<SystemBase> {
    val list = mutableListOf<SystemBase>()

    // The teleporter is attached at registration rather than at construction, and the system is
    // added only when microgesture locomotion is enabled.
    handMicrogestureLocomotionSystem?.let {
      it.setTeleporter(locomotionTeleporter)
      list.add(it)
    }

    isdkSystems?.let { list.addAll(it.systemsToRegister()) }

    return list
  }

  override fun lateSystemsToRegister(): List<SystemBase> = emptyList()

  override fun componentsToRegister(): List<ComponentRegistration> {
    val list = mutableListOf<ComponentRegistration>()
    isdkSystems?.let { list.addAll(it.componentsToRegister()) }
    return list
  }

  /**
   * The OpenXR loader is needed in every mode, but the ISDK native library only on the
   * interaction-SDK path.
   */
  override fun preRuntimeOnCreate(savedInstanceState: Bundle?) {
    loadLibrary("openxr_loader")
    if (inputSystemType == VrInputSystemType.INTERACTION_SDK) {
      loadLibrary("MetaSpatialSDKIsdk")
    }
  }
}
