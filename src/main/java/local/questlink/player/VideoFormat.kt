/*
 * Holds a video projection and layout, parsed from optional string keys.
 */
package local.questlink.player

data class VideoFormat(val projection: VideoProjection, val layout: VideoLayout) {
    companion object {
        /**
         * A null or unknown key falls back to HALF and to SBS.
         */
        fun read(projection: String?, layout: String?): VideoFormat =
            VideoFormat(
                VideoProjection.entries.firstOrNull { it.key == projection }
                    ?: VideoProjection.HALF,
                VideoLayout.entries.firstOrNull { it.key == layout } ?: VideoLayout.SBS,
            )
    }
}
