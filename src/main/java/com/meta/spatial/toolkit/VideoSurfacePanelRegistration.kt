/*
 * Registers a panel whose content is a Surface handed to the caller instead of a view. For each
 * panel, settingsCreator supplies the config, the panel's Surface goes to surfaceConsumer, and
 * then panelSetup runs.
 */
package com.meta.spatial.toolkit

import android.view.Surface
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/** [VideoSurfacePanelRegistration] registers a view that has a [Surface] as its main view. */
class VideoSurfacePanelRegistration(
    registrationId: Int,
    private val surfaceConsumer: (Entity, Surface) -> Unit,
    private val settingsCreator: (Entity) -> MediaPanelSettings,
    private val panelSetup: (PanelSceneObject, Entity) -> Unit = { _, _ -> },
) :
    PanelRegistration(
        registrationId,
        {},
    ) {

  // Returns a factory that builds one PanelSceneObject per entity. surfaceConsumer is called
  // before panelSetup, both inside also, so the new object itself is returned.
  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject = { entity ->
    val settings = settingsCreator(entity)
    PanelSceneObject(scene, entity, settings.toPanelConfigOptions()).also {
      surfaceConsumer(entity, it.surface())
      panelSetup(it, entity)
    }
  }
}
