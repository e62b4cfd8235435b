/*
 * The range and tick positions, in inches, of a depth axis.
 */
package com.selvilix.snotex.presentation

data class DepthAxis(
    val minInches: Double,
    val maxInches: Double,
    val ticksInches: List<Double>,
)
