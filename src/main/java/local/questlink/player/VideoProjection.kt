/*
 * Lists the four screen shapes a video can be shown on, each with a key and a display label;
 * shape() builds the runtime shape options with fixed sizes.
 */
package local.questlink.player

import com.meta.spatial.toolkit.CylinderShapeOptions
import com.meta.spatial.toolkit.Equirect180ShapeOptions
import com.meta.spatial.toolkit.Equirect360ShapeOptions
import com.meta.spatial.toolkit.MediaPanelShapeOptions
import com.meta.spatial.toolkit.QuadShapeOptions

enum class VideoProjection(val key: String, val label: String) {
    HALF("180", "180°"),
    FULL("360", "360°"),
    FLAT("flat", "Экран"),
    CURVED("curved", "Изогнутый экран");

    /**
     * Creates a new options object on every call. The when covers all entries, so a new entry
     * needs a branch here before it compiles.
     */
    fun shape(): MediaPanelShapeOptions = when (this) {
        HALF -> Equirect180ShapeOptions(50f)
        FULL -> Equirect360ShapeOptions(50f)
        FLAT -> QuadShapeOptions(3.2f, 1.8f)
        CURVED -> CylinderShapeOptions(3f, 3.2f, 1.8f)
    }
}
