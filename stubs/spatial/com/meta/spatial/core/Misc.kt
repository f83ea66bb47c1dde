// Stand-in for the Meta Spatial SDK (core): annotations, logger, hand, small runtime types.
package com.meta.spatial.core

import android.util.Log

annotation class SpatialSDKInternalTestingAPI

annotation class SpatialSDKExperimentalAPI

annotation class DoNotStripNative

object BuildConfig {
  const val DEBUG: Boolean = false
}

/** The stand-in never runs on the SpatialSim desktop platform. */
fun isSpatialSimPlatform(): Boolean = false

enum class Hand(val side: Int) {
  LEFT(0),
  RIGHT(1),
}

enum class PerformanceLevel(val value: Int) {
  SUSTAINED_LOW(0),
  SUSTAINED_HIGH(1),
  BOOST(2),
}

/** Per-frame timing in nanoseconds. */
data class FrameTiming(
    val xrWaitNs: Long,
    val xrComputeNs: Long,
    val gpuNs: Long = 0,
    val cpuNs: Long = 0,
)

/** Native host callbacks; the stand-in runtime does not call any. */
interface SpatialHostCallbacks

abstract class NetworkingBase {
  abstract fun tick()

  abstract fun destroy()
}

/** Structured logging to android.util.Log (stderr where Log is unavailable). */
object SpatialLogger {
  enum class Level(val priority: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
  }

  enum class Category {
    INPUT,
    PANEL,
  }

  /** DEBUG and VERBOSE are not logged. */
  private val minLevel = Level.INFO

  class Scoped(val category: Category, val scopeName: String) {
    fun w(message: () -> String) = log(Level.WARN, category, scopeName, message())
  }

  fun scoped(category: Category, scopeName: String) = Scoped(category, scopeName)

  fun isLoggable(level: Level, category: Category): Boolean = level >= minLevel

  fun log(level: Level, category: Category, scopeName: String, message: String, fields: Map<String, Any?> = emptyMap()) {
    if (!isLoggable(level, category)) return
    val text = if (fields.isEmpty()) message else "$message $fields"
    try {
      Log.println(level.priority, "Spatial/$category/$scopeName", text)
    } catch (_: RuntimeException) {
      System.err.println("Spatial/$category/$scopeName: $text")
    }
  }
}
