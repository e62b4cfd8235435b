package com.selvilix.snotex.domain

/**
 * Motion sensor to use. Prefer the gravity sensor; fall back to the
 * accelerometer; otherwise none.
 */
enum class MotionSource {
  GRAVITY,
  ACCELEROMETER,
  NONE;

  companion object {
    fun choose(
      hasGravitySensor: Boolean,
      hasAccelerometer: Boolean,
    ): MotionSource = when {
      // Checked first, so gravity wins when both sensors exist.
      hasGravitySensor -> GRAVITY
      hasAccelerometer -> ACCELEROMETER
      else -> NONE
    }
  }
}
