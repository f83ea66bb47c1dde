@file:JvmName("PanelInputListenerKt")

package com.meta.spatial.runtime

// AMOTION_EVENT_FLAG_NO_FOCUS_CHANGE
const val AMOTION_EVENT_FLAG_NO_FOCUS_CHANGE: Int = 64

/**
 * Scroll units per second at full deflection. One first event moves 22.5 / 90 = 0.25.
 */
const val DEFAULT_PANEL_CONTROLLER_SCROLL_SPEED: Float = 22.5f
