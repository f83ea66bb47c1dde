/*
 * Declares a feature holding a context, spatial interface, system manager and debug flag,
 * deprecated at error level, so any use of it fails to compile.
 */
package com.meta.spatial.isdk

import android.content.Context
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemManager

@Deprecated(
    message =
        "ISDK is now automatically registered by VRFeature; " +
            "remove the IsdkFeature registration. Will be removed in v0.16.",
    level = DeprecationLevel.ERROR)
class IsdkFeature(
    val ctx: Context,
    val spatial: SpatialInterface,
    val systemManager: SystemManager,
    val enableDebugTools: Boolean = false,
) : SpatialFeature
