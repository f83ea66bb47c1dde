// Stand-in for the Meta Spatial SDK: panel shape accessors.
package com.meta.spatial.runtime.panel

import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PanelShapeType

val PanelSceneObject.shapeType: PanelShapeType
  get() = config.shapeType
