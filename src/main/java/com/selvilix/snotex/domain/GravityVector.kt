package com.selvilix.snotex.domain

/** A gravity reading along the device axes, in m/s². */
data class GravityVector(val x: Double, val y: Double, val z: Double) {
    /** A sensor event's values. */
    constructor(x: Float, y: Float, z: Float) : this(x.toDouble(), y.toDouble(), z.toDouble())
}
