/*
 * Turns a gravity reading into slope, pitch and roll in degrees, first remapping x and y onto the
 * screen axes for the display rotation, then rounds angles for display.
 */
package com.selvilix.snotex.domain

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.sign
import kotlin.math.sqrt

/** Live slope readout from the camera's gravity vector. */
data class SlopeAngle(
    val slopeDegrees: Double,
    val pitchDegrees: Double,
    val rollDegrees: Double,
) {
    companion object {
        private const val MIN_GRAVITY = 0.98

        fun fromGravity(
            gravity: GravityVector,
            rotation: ScreenRotation = ScreenRotation.NATURAL,
        ): SlopeAngle? {
            val (gx, gy, gz) = gravity
            if (!gx.isFinite() || !gy.isFinite() || !gz.isFinite()) return null

            val magnitude = sqrt(gx * gx + gy * gy + gz * gz)
            // Readings weaker than MIN_GRAVITY, including an all-zero vector, give null instead of
            // angles.
            if (magnitude < MIN_GRAVITY) return null

            val (screenX, screenY) = when (rotation) {
                ScreenRotation.NATURAL -> gx to gy
                ScreenRotation.QUARTER_ANTICLOCKWISE -> -gy to gx
                ScreenRotation.HALF -> -gx to -gy
                ScreenRotation.QUARTER_CLOCKWISE -> gy to -gx
            }
            val screenZ = gz

            // Slope uses the absolute z, so face up and face down match: z equal to magnitude
            // gives 0°, z of zero gives 90°; the clamps absorb rounding past ±1.
            return SlopeAngle(
                slopeDegrees = Math.toDegrees(
                    acos((abs(screenZ) / magnitude).unit()),
                ),
                pitchDegrees = Math.toDegrees(
                    asin((screenY / magnitude).signedUnit()),
                ),
                rollDegrees = Math.toDegrees(atan2(-screenX, screenZ)),
            )
        }

        private fun Double.unit(): Double = coerceIn(0.0, 1.0)

        private fun Double.signedUnit(): Double = coerceIn(-1.0, 1.0)

        /**
         * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3.
         */
        fun wholeDegrees(degrees: Double): Int =
            (sign(degrees) * floor(abs(degrees) + 0.5)).toInt()

        fun degreesText(degrees: Double): String = "${wholeDegrees(degrees)}°"
    }
}
