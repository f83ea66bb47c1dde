/*
 * Builds the list of ten ISDK component registrations, one per component class, each pairing the
 * class with its companion object and the default send rate. The list comes only from all(), which
 * takes no arguments and has no other state, so it returns the same entries each time. A new ISDK
 * component type appears in this list only once an entry of the same shape is added to all().
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

/**
 * Entries are kept in alphabetical order of class name; any component class missing from all() is
 * also missing from every list it returns.
 */
object ComponentRegistrations {
  /**
   * Each component is paired with its companion (a ComponentCompanion), and every entry uses
   * SendRate.DEFAULT. A new list is built on each call.
   */
  fun all(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration(
              IsdkBoxCollider::class,
              IsdkBoxCollider.Companion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkCurvedPanel::class,
              IsdkCurvedPanel.Companion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabConstraints::class,
              IsdkGrabConstraints.Companion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabFilter::class,
              IsdkGrabFilter.Companion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabProxy::class,
              IsdkGrabProxy.Companion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabbable::class,
              IsdkGrabbable.Companion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkPanelDimensions::class,
              IsdkPanelDimensions.Companion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkPanelGrabHandle::class,
              IsdkPanelGrabHandle.Companion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkPanelResize::class,
              IsdkPanelResize.Companion,
              SendRate.DEFAULT),
          ComponentRegistration(
              IsdkSphereCollider::class,
              IsdkSphereCollider.Companion,
              SendRate.DEFAULT),
      )
}
