// Stand-in for the Meta Spatial SDK (isdk): the interaction engine and the systems VRFeature
// registers on its INTERACTION_SDK path.
package com.meta.spatial.isdk

import android.content.Context
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.vr.ControllerInputHandler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The native interaction engine, as a plain stand-in: it keeps the registered observers but
 * produces no pointer events and knows no event decorators.
 */
class IsdkSystem(val controllerInputHandler: ControllerInputHandler) : SystemBase() {
  class InteractableObserverHandle(val entity: Entity, val observer: (PointerEvent) -> Unit)

  private val observers = CopyOnWriteArrayList<InteractableObserverHandle>()

  fun registerInteractableObserver(
      entity: Entity,
      observer: (PointerEvent) -> Unit,
  ): InteractableObserverHandle = InteractableObserverHandle(entity, observer).also { observers += it }

  fun unregisterInteractableObserver(handle: InteractableObserverHandle) {
    observers -= handle
  }

  fun getEventDecoratorId(name: String): Long? = null

  fun getEventDecoratorValueLong(event: PointerEvent, decoratorId: Long): Long? = null

  override fun execute() {}
}

/** The ISDK systems and components; [ctx] is the app's context. */
class IsdkSystems(val ctx: Context) {
  fun earlySystemsToRegister(controllerInputHandler: ControllerInputHandler): List<SystemBase> =
      listOf(IsdkSystem(controllerInputHandler))

  fun systemsToRegister(): List<SystemBase> =
      listOf(IsdkInputListenerSystem(), IsdkPanelPaddingRenderSystem(), IsdkResizeSystem())

  fun componentsToRegister(): List<ComponentRegistration> = ComponentRegistrations.all()
}
