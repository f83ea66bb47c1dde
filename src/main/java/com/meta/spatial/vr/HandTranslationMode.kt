package com.meta.spatial.vr

/** Tunes which hand-driven translation mechanisms are active. */
enum class HandTranslationMode(
    internal val teleportEnabled: Boolean,
    internal val stepEnabled: Boolean,
) {
  /** No hand-driven translation. */
  Disabled(teleportEnabled = false, stepEnabled = false),

  /** Both teleport and step translation active. */
  TeleportAndStep(teleportEnabled = true, stepEnabled = true),
}
