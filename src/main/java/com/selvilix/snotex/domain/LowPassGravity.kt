package com.selvilix.snotex.domain

/**
 * Exponential low-pass filter over gravity samples. Each update moves the
 * filtered vector toward the new reading by [alpha]; the first reading is
 * taken as is.
 */
class LowPassGravity(private val alpha: Double = 0.2) {
  private var last: GravityVector? = null

  fun update(reading: GravityVector): GravityVector {
    val prev = last
    // The first reading, including the first after reset, passes through unfiltered.
    val filtered = if (prev == null) {
      reading
    } else {
      // With alpha 0.2, prev x 0 and reading x 10, filtered x is 2.
      GravityVector(
        x = prev.x + alpha * (reading.x - prev.x),
        y = prev.y + alpha * (reading.y - prev.y),
        z = prev.z + alpha * (reading.z - prev.z),
      )
    }
    last = filtered
    return filtered
  }

  fun reset() { last = null }
}
