/*
 * Checks how a gravity reading becomes slope, pitch and roll in degrees, and how screen rotation
 * remaps the axes before pitch and roll. Also checks which readings are rejected, the whole-degree
 * rounding, and the low-pass gravity filter that smooths readings before they are used.
 */
package com.selvilix.snotex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

class SlopeAngleTest {

    private val g = 9.81

    /**
     * Builds a gravity vector of length g, tilted by the given angle toward either the x axis or
     * the y axis.
     */
    private fun tilted(degrees: Double, alongX: Boolean): GravityVector {
        val r = Math.toRadians(degrees)
        return if (alongX) GravityVector(g * sin(r), 0.0, g * cos(r)) else GravityVector(0.0, g * sin(r), g * cos(r))
    }

    private fun assertAngles(slope: Double, pitch: Double, roll: Double, actual: SlopeAngle?) {
        assertEquals(slope, actual!!.slopeDegrees, 1e-6)
        assertEquals(pitch, actual.pitchDegrees, 1e-6)
        assertEquals(roll, actual.rollDegrees, 1e-6)
    }

    @Test
    fun slopePitchAndRollFollowGravity() {
        assertAngles(0.0, 0.0, 0.0, SlopeAngle.fromGravity(GravityVector(0.0, 0.0, g)))
        // With z flipped, the device lies face down; slope still reads 10 while roll swings to
        // -170.
        assertAngles(10.0, 0.0, -170.0, SlopeAngle.fromGravity(tilted(10.0, alongX = true).let { it.copy(z = -it.z) }))
        assertAngles(90.0, 90.0, 0.0, SlopeAngle.fromGravity(GravityVector(0.0, g, 0.0)))
        assertAngles(30.0, 30.0, 0.0, SlopeAngle.fromGravity(tilted(30.0, alongX = false)))
    }

    @Test
    fun screenRotationRemapsAxesBeforePitchAndRoll() {
        val v = tilted(30.0, alongX = true)
        // One fixed 30 degree tilt toward x. Each quarter turn of the screen moves it between roll
        // and pitch and flips its sign as the axes rotate, while slope stays 30.
        assertAngles(30.0, 0.0, -30.0, SlopeAngle.fromGravity(v, ScreenRotation.NATURAL))
        assertAngles(30.0, 30.0, 0.0, SlopeAngle.fromGravity(v, ScreenRotation.QUARTER_ANTICLOCKWISE))
        assertAngles(30.0, 0.0, 30.0, SlopeAngle.fromGravity(v, ScreenRotation.HALF))
        assertAngles(30.0, -30.0, 0.0, SlopeAngle.fromGravity(v, ScreenRotation.QUARTER_CLOCKWISE))
    }

    @Test
    fun rejectsWeakOrNonFiniteReadings() {
        // A reading of length 0.97 is rejected and one of 0.98 is accepted, so the cutoff lies
        // between them.
        assertNull(SlopeAngle.fromGravity(GravityVector(0.0, 0.0, 0.97)))
        assertNotNull(SlopeAngle.fromGravity(GravityVector(0.0, 0.0, 0.98)))
        // A NaN or infinite component gives no angle, even when the other components are normal.
        assertNull(SlopeAngle.fromGravity(GravityVector(Double.NaN, 0.0, g)))
        assertNull(SlopeAngle.fromGravity(GravityVector(0.0, Double.POSITIVE_INFINITY, g)))
    }

    @Test
    fun wholeDegreesRoundHalfAwayFromZero() {
        assertEquals(3, SlopeAngle.wholeDegrees(2.5))
        assertEquals(-3, SlopeAngle.wholeDegrees(-2.5))
        assertEquals(2, SlopeAngle.wholeDegrees(2.49))
        // -34.6 rounds away from zero to -35, and the text keeps the sign.
        assertEquals("-35°", SlopeAngle.degreesText(-34.6))
    }

    @Test
    fun lowPassPassesFirstReadingThenMovesByAlphaUntilReset() {
        val filter = LowPassGravity(alpha = 0.2)
        // The first reading passes through unchanged. The next moves a fifth of the way toward the
        // new reading: 0 + 0.2 × (10 - 0) = 2, and likewise 1 and -1.
        assertEquals(GravityVector(0.0, 0.0, 0.0), filter.update(GravityVector(0.0, 0.0, 0.0)))
        assertEquals(GravityVector(2.0, 1.0, -1.0), filter.update(GravityVector(10.0, 5.0, -5.0)))
        // After reset, the next reading again passes through as it is.
        filter.reset()
        assertEquals(GravityVector(10.0, 5.0, -5.0), filter.update(GravityVector(10.0, 5.0, -5.0)))
    }
}
