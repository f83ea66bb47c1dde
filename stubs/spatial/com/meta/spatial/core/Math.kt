// Stand-in for the Meta Spatial SDK (core): vectors, quaternion, pose, matrix, color.
// Left-handed: +X right, +Y up, +Z forward. Quaternion(w, x, y, z).
package com.meta.spatial.core

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class Vector2(val x: Float, val y: Float) {
  constructor() : this(0f, 0f)
  constructor(v: Float) : this(v, v)

  operator fun times(s: Float) = Vector2(x * s, y * s)
}

data class Vector3(val x: Float, val y: Float, val z: Float) {
  constructor() : this(0f, 0f, 0f)
  constructor(v: Float) : this(v, v, v)
  operator fun plus(o: Vector3) = Vector3(x + o.x, y + o.y, z + o.z)
  operator fun minus(o: Vector3) = Vector3(x - o.x, y - o.y, z - o.z)
  operator fun times(s: Float) = Vector3(x * s, y * s, z * s)
  operator fun div(s: Float) = Vector3(x / s, y / s, z / s)
  fun neg() = Vector3(-x, -y, -z)
  fun dot(o: Vector3) = x * o.x + y * o.y + z * o.z
  fun cross(o: Vector3) = Vector3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
  fun length() = sqrt(dot(this))
  fun distanceTo(o: Vector3) = (this - o).length()
  /** Unit vector; the zero vector stays zero. */
  fun normalize(): Vector3 = length().let { if (it < 1e-12f) this else this / it }
  fun lerp(o: Vector3, f: Float) = this + (o - this) * f

  companion object {
    val forward = Vector3(0f, 0f, 1f)
    val up = Vector3(0f, 1f, 0f)
  }
}

data class Vector4(val x: Float, val y: Float, val z: Float, val w: Float) {
  constructor() : this(0f, 0f, 0f, 0f)
  constructor(v: Float) : this(v, v, v, v)
}

data class Color4(val red: Float = 1f, val green: Float = 1f, val blue: Float = 1f, val alpha: Float = 1f)

data class Quaternion(val w: Float, val x: Float, val y: Float, val z: Float) {
  constructor() : this(1f, 0f, 0f, 0f)

  /** Euler angles in degrees: yaw about Y, then pitch about X, then roll about Z (q = Y * X * Z). */
  constructor(pitch: Float, yaw: Float, roll: Float) : this(fromEuler(pitch, yaw, roll))

  private constructor(q: Quaternion) : this(q.w, q.x, q.y, q.z)

  operator fun times(o: Quaternion) =
      Quaternion(
          w * o.w - x * o.x - y * o.y - z * o.z,
          w * o.x + x * o.w + y * o.z - z * o.y,
          w * o.y - x * o.z + y * o.w + z * o.x,
          w * o.z + x * o.y - y * o.x + z * o.w)

  /** Rotates [v] (q * v * q^-1). */
  operator fun times(v: Vector3): Vector3 {
    val u = Vector3(x, y, z)
    val t = u.cross(v) * 2f
    return v + t * w + u.cross(t)
  }

  operator fun times(s: Float) = Quaternion(w * s, x * s, y * s, z * s)

  operator fun plus(o: Quaternion) = Quaternion(w + o.w, x + o.x, y + o.y, z + o.z)

  fun dot(o: Quaternion) = w * o.w + x * o.x + y * o.y + z * o.z

  fun conjugate() = Quaternion(w, -x, -y, -z)

  fun inverse(): Quaternion = dot(this).let { if (it < 1e-12f) Quaternion() else conjugate() * (1f / it) }

  fun normalize(): Quaternion = sqrt(dot(this)).let { if (it < 1e-12f) Quaternion() else this * (1f / it) }

  /** Spherical interpolation along the shorter arc. */
  fun slerp(o: Quaternion, f: Float): Quaternion {
    var d = dot(o)
    val b = if (d < 0f) o * -1f else o
    d = abs(d)
    if (d > 0.9995f) return (this + (b + this * -1f) * f).normalize()
    val a = acos(d.coerceAtMost(1f))
    val s = sin(a)
    return (this * (sin((1f - f) * a) / s) + b * (sin(f * a) / s)).normalize()
  }

  companion object {
    private fun fromEuler(pitch: Float, yaw: Float, roll: Float): Quaternion {
      fun axis(deg: Float, ax: Int): Quaternion {
        val h = Math.toRadians(deg.toDouble()).toFloat() / 2f
        val s = sin(h)
        return Quaternion(cos(h), if (ax == 0) s else 0f, if (ax == 1) s else 0f, if (ax == 2) s else 0f)
      }
      return axis(yaw, 1) * axis(pitch, 0) * axis(roll, 2)
    }

    /**
     * Rotation from a 3x3 matrix given as its three basis axes: m[0] is where X goes, m[1] Y, m[2] Z.
     */
    fun fromRotationMatrix(m: Array<FloatArray>): Quaternion {
      // r(row, col) of the column-vector matrix whose columns are the axes.
      fun r(row: Int, col: Int) = m[col][row]
      val tr = r(0, 0) + r(1, 1) + r(2, 2)
      return when {
        tr > 0f -> {
          val s = sqrt(tr + 1f) * 2f
          Quaternion(0.25f * s, (r(2, 1) - r(1, 2)) / s, (r(0, 2) - r(2, 0)) / s, (r(1, 0) - r(0, 1)) / s)
        }
        r(0, 0) > r(1, 1) && r(0, 0) > r(2, 2) -> {
          val s = sqrt(1f + r(0, 0) - r(1, 1) - r(2, 2)) * 2f
          Quaternion((r(2, 1) - r(1, 2)) / s, 0.25f * s, (r(0, 1) + r(1, 0)) / s, (r(0, 2) + r(2, 0)) / s)
        }
        r(1, 1) > r(2, 2) -> {
          val s = sqrt(1f + r(1, 1) - r(0, 0) - r(2, 2)) * 2f
          Quaternion((r(0, 2) - r(2, 0)) / s, (r(0, 1) + r(1, 0)) / s, 0.25f * s, (r(1, 2) + r(2, 1)) / s)
        }
        else -> {
          val s = sqrt(1f + r(2, 2) - r(0, 0) - r(1, 1)) * 2f
          Quaternion((r(1, 0) - r(0, 1)) / s, (r(0, 2) + r(2, 0)) / s, (r(1, 2) + r(2, 1)) / s, 0.25f * s)
        }
      }
    }

    /** Rotation whose +Z points along [forward] with +Y as close to [up] as possible. */
    fun lookRotation(forward: Vector3, up: Vector3 = Vector3.up): Quaternion {
      val f = forward.normalize()
      if (f.length() < 1e-6f) return Quaternion()
      var r = up.cross(f)
      if (r.length() < 1e-6f) r = (if (abs(f.y) < 0.99f) Vector3.up else Vector3.forward).cross(f)
      r = r.normalize()
      val u = f.cross(r)
      return fromRotationMatrix(
              arrayOf(floatArrayOf(r.x, r.y, r.z), floatArrayOf(u.x, u.y, u.z), floatArrayOf(f.x, f.y, f.z)))
          .normalize()
    }

    /** Like [lookRotation] with the direction flattened onto the horizontal plane (yaw only). */
    fun lookRotationAroundY(forward: Vector3): Quaternion = lookRotation(Vector3(forward.x, 0f, forward.z))
  }
}

data class Pose(val t: Vector3 = Vector3(), val q: Quaternion = Quaternion()) {
  operator fun times(o: Pose) = Pose(t + q * o.t, q * o.q)

  /** Maps a point from this pose's frame into the parent frame. */
  operator fun times(v: Vector3) = t + q * v

  fun inverse(): Pose = q.inverse().let { Pose(it * t.neg(), it) }

  fun forward() = q * Vector3.forward

  /** Keeps the position and only the yaw of the rotation. */
  fun removePitchAndRoll() = Pose(t, Quaternion.lookRotationAroundY(forward()))

  fun lerp(o: Pose, f: Float) = Pose(t.lerp(o.t, f), q.slerp(o.q, f))
}

/** 4x4 matrix in row-vector layout: row 3 (m30, m31, m32) is the translation. */
data class Matrix44(
    val m00: Float = 1f, val m01: Float = 0f, val m02: Float = 0f, val m03: Float = 0f,
    val m10: Float = 0f, val m11: Float = 1f, val m12: Float = 0f, val m13: Float = 0f,
    val m20: Float = 0f, val m21: Float = 0f, val m22: Float = 1f, val m23: Float = 0f,
    val m30: Float = 0f, val m31: Float = 0f, val m32: Float = 0f, val m33: Float = 1f,
)
