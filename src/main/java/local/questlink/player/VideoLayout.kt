/*
 * Pairs each stereo frame arrangement with a key, a display label and the runtime StereoMode it
 * selects.
 */
package local.questlink.player

import com.meta.spatial.runtime.StereoMode

enum class VideoLayout(val key: String, val label: String, val mode: StereoMode) {
    SBS("SBS", "Слева / справа (SBS)", StereoMode.LeftRight),
    TOP_BOTTOM("OU", "Сверху / снизу (OU)", StereoMode.UpDown),
    MONO("mono", "Обычное 2D", StereoMode.None),
    LEFT_ONLY("monoLeft", "2D из левой половины", StereoMode.MonoLeft),
    TOP_ONLY("monoTop", "2D из верхней половины", StereoMode.MonoUp),
}
