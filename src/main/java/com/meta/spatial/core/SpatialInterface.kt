/*
 * Drives one native runtime instance through JNI, identified by the handle appPtr_, and passes
 * that handle, usually with the DataModel handle, into each native call. The required order is
 * create() before init(), because init() reads dataModel.handle and stores the handle that
 * nativeInit returns. destroy() frees the instance and resets the handle to zero.
 * setHostCallbacks, setScene, getBasePath and isGraphicsReady check for a zero handle and return
 * early with nothing, an empty string or false. The tick and input methods pass the handle to
 * native code without that check, and the ones that read dataModel also need create() to have run.
 */
package com.meta.spatial.core

import android.content.Context

import com.meta.spatial.runtime.Scene

import java.util.UUID

// This is the controller for the SpatialSDK runtime.
@Suppress("KotlinJniMissingFunction")
@DoNotStripNative
open class SpatialInterface {
  /**
   * Zero means there is no native instance, either before init() or after destroy(); only some
   * methods test for it.
   */
  var appPtr_: Long = 0
    private set

  companion object {
    private const val TAG = "VrActivity[j]"
  }

  /**
   * Reading this before create() throws UninitializedPropertyAccessException, so callers that may
   * run early should check isDataModelInitialized first.
   */
  lateinit var dataModel: DataModel
    private set

  @SpatialSDKExperimentalAPI var networking: NetworkingBase? = null

  val isDataModelInitialized
    get() = ::dataModel.isInitialized

  fun create() {
    dataModel = DataModel.create()
  }

  fun init(
      ctx: Context,
      apertures: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXRExtensions: List<String>,
  ) {
    // The handle returned here replaces whatever value appPtr_ held before.
    appPtr_ =
        nativeInit(
            ctx,
            dataModel.handle,
            apertures,
            factorOfSuggestedRenderSize,
            requiredOpenXRExtensions.toTypedArray(),
        )
  }

  fun setHostCallbacks(callbacks: SpatialHostCallbacks?) {
    if (appPtr_ == 0L) {
      return
    }
    nativeSetHostCallbacks(appPtr_, callbacks)
  }

  fun setScene(scene: Scene?) {
    if (appPtr_ == 0L) {
      return
    }
    nativeSetScene(appPtr_, scene)
  }

  fun getBasePath(): String {
    if (appPtr_ == 0L) {
      return ""
    }
    return nativeGetBasePath(appPtr_)
  }

  @SpatialSDKExperimentalAPI
  fun initVolume(): Boolean = nativeInitVolume(appPtr_, false, 0, 0)

  /**
   * The UUID is sent as its two 64-bit halves; a null UUID sends hasGUID false with zero halves,
   * the same as the no-argument overload.
   */
  @SpatialSDKExperimentalAPI
  fun initVolume(uuid: UUID?): Boolean =
      nativeInitVolume(
          appPtr_,
          uuid != null,
          uuid?.leastSignificantBits ?: 0,
          uuid?.mostSignificantBits ?: 0,
      )

  // Get the dimensions of the volume bounds, if any exist.
  @SpatialSDKExperimentalAPI
  fun getVolumeBoundsDimensions(): Vector3 = nativeGetVolumeBoundsDimensions(appPtr_)

  fun tick(resumed: Boolean) {
    nativeTick(appPtr_, resumed)
  }

  // Returns the per-frame timing reported by the native runtime. The second value is the
  // difference of raw values 1 and 0, the fourth the difference of raw values 3 and 2, both
  // clamped at zero. Returns zeros on failure.
  @SpatialSDKExperimentalAPI
  fun getFrameTiming(): FrameTiming {
    val result = nativeGetFrameTiming(appPtr_)
    // With fewer than two values the two-argument FrameTiming is returned; with two or three
    // values, the third and fourth fields are zero.
    if (result.size < 2) return FrameTiming(0, 0)
    val rawXrWaited = result[0]
    val rawXrComputed = result[1]
    val rawGpuNs = if (result.size >= 4) result[2] else 0L
    val rawCpuNs = if (result.size >= 4) result[3] else 0L
    // Example: raw [100, 250, 40, 30] gives FrameTiming(100, 150, 40, 0), because 30 - 40 is
    // clamped to 0.
    return FrameTiming(
        rawXrWaited,
        maxOf(0L, rawXrComputed - rawXrWaited),
        rawGpuNs,
        maxOf(0L, rawCpuNs - rawGpuNs),
    )
  }

  // Frees resources held by the SpatialInterface.
  fun destroy() {
    // Networking is destroyed on every call, even when the native instance is already gone.
    networking?.destroy()
    if (appPtr_ != 0L) {
      nativeDestroy(appPtr_)
      // Zeroing the handle makes a second destroy() skip nativeDestroy and makes the guarded
      // methods return early.
      appPtr_ = 0
    }
  }

  fun runMainThreadWorkItems() {
    // Throws if create() has not run, because dataModel.handle is read before the native call.
    nativeRunMainThreadWorkItems(appPtr_, dataModel.handle)
  }

  fun sceneUpdateTickTime() {
    nativeSceneUpdateTickTime(appPtr_, dataModel.handle)
  }

  fun dataModelReset() {
    dataModel.reset()
  }

  fun networkingTick() {
    networking?.tick()
  }

  fun tickControllers() {
    nativeTickControllers(appPtr_, dataModel.handle)
  }

  fun tickAnimation() {
    nativeTickAnimation(appPtr_, dataModel.handle)
  }

  fun tickDataModel() {
    nativeTickDataModel(appPtr_, dataModel.handle)
  }

  fun tickTransformSystem(applyScale: Boolean) {
    nativeTickTransformSystem(appPtr_, dataModel.handle, applyScale)
  }

  fun tickPointers() {
    nativeTickPointers(appPtr_, dataModel.handle)
  }

  fun enableAABBDebugLines(enabled: Boolean) {
    nativeEnableAABBDebugLines(appPtr_, enabled)
  }

  fun applyHapticFeedback(
      hand: Hand,
      amplitude: Float,
      duration: Long,
      frequency: Float,
  ) {
    // The hand is passed to native code as its integer side value.
    nativeApplyHapticFeedback(appPtr_, hand.side, amplitude, duration, frequency)
  }

  fun enableInput(enabled: Boolean) {
    nativeEnableInput(appPtr_, enabled)
  }

  @SpatialSDKExperimentalAPI
  fun setPerformanceLevel(level: PerformanceLevel): Boolean {
    // Both domains are always requested before the results are combined, so a failure on the first
    // does not skip the second; the result is true only if both succeed.
    val cpuResult = nativeSetPerformanceLevel(appPtr_, 0, level.value)
    val gpuResult = nativeSetPerformanceLevel(appPtr_, 1, level.value)
    return cpuResult && gpuResult
  }

  fun isGraphicsReady(): Boolean {
    // Without a native instance, graphics are reported as not ready and no native call is made.
    if (appPtr_ == 0L) return false
    return nativeIsGraphicsReady(appPtr_)
  }

  private external fun nativeInit(
      context: Context,
      dmPtr: Long,
      apertures: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXRExtensions: Array<String>,
  ): Long

  private external fun nativeInitVolume(
      appPtr: Long,
      hasGUID: Boolean,
      vmLeast: Long,
      vmMost: Long,
  ): Boolean

  private external fun nativeGetVolumeBoundsDimensions(appPtr: Long): Vector3

  private external fun nativeGetFrameTiming(appPtr: Long): LongArray

  private external fun nativeDestroy(appPtr: Long)

  private external fun nativeTick(appPtr: Long, resumed: Boolean)

  private external fun nativeRunMainThreadWorkItems(appPtr: Long, dmPtr: Long)

  private external fun nativeSceneUpdateTickTime(appPtr: Long, dmPtr: Long)

  private external fun nativeTickControllers(appPtr: Long, dmPtr: Long)

  private external fun nativeTickAnimation(appPtr: Long, dmPtr: Long)

  private external fun nativeTickDataModel(appPtr: Long, dmPtr: Long)

  private external fun nativeTickTransformSystem(
      appPtr: Long,
      dmPtr: Long,
      applyScale: Boolean,
  )

  private external fun nativeTickPointers(appPtr: Long, dmPtr: Long)

  private external fun nativeEnableAABBDebugLines(appPtr: Long, enabled: Boolean)

  private external fun nativeSetHostCallbacks(
      appPtr: Long,
      callbacks: SpatialHostCallbacks?,
  )

  private external fun nativeSetScene(appPtr: Long, scene: Scene?)

  private external fun nativeGetBasePath(appPtr: Long): String

  private external fun nativeApplyHapticFeedback(
      appInst: Long,
      hand: Int,
      amplitude: Float,
      duration: Long,
      frequency: Float,
  )

  private external fun nativeEnableInput(appPtr: Long, enabled: Boolean)

  private external fun nativeSetPerformanceLevel(
      appPtr: Long,
      domain: Int,
      level: Int,
  ): Boolean

  private external fun nativeIsGraphicsReady(appPtr: Long): Boolean
}
