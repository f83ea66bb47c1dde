package com.meta.spatial.isdk

import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

/**
 * Entries are sorted by class name in character-code order, so IsdkGrabProxy precedes
 * IsdkGrabbable.
 */
object ComponentRegistrations {
  /**
   * Each component is paired with its companion cast to ComponentCompanion, and every entry uses
   * SendRate.DEFAULT. A new list is built on each call.
   */
  fun all(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration(
              IsdkBoxCollider::class,
              IsdkBoxCollider.Companion as ComponentCompanion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkCurvedPanel::class,
              IsdkCurvedPanel.Companion as ComponentCompanion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabConstraints::class,
              IsdkGrabConstraints.Companion as ComponentCompanion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabFilter::class,
              IsdkGrabFilter.Companion as ComponentCompanion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabProxy::class,
              IsdkGrabProxy.Companion as ComponentCompanion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabbable::class,
              IsdkGrabbable.Companion as ComponentCompanion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkPanelDimensions::class,
              IsdkPanelDimensions.Companion as ComponentCompanion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkPanelGrabHandle::class,
              IsdkPanelGrabHandle.Companion as ComponentCompanion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkPanelResize::class,
              IsdkPanelResize.Companion as ComponentCompanion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkSphereCollider::class,
              IsdkSphereCollider.Companion as ComponentCompanion,
              SendRate.DEFAULT),
      )
}
