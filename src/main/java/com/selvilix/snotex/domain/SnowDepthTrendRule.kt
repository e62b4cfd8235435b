package com.selvilix.snotex.domain

import java.math.BigDecimal
import java.math.RoundingMode

/** Display-depth rules for SNOTEL bare-ground jitter around 0.0 inches. */
object SnowDepthTrendRule {
    const val BARE_GROUND_NOISE_INCHES = 1.0

    /**
     * True for |depth| below 0.5, and also for exactly ±0.5, which rounds half-even to 0; -0.6
     * gives "-1", so it is not zero.
     */
    fun displaysAsZero(depthInches: Double): Boolean =
        SnowDepthFormat.wholeInches(depthInches) == "0"

    /**
     * The change is rounded to tenths before the strict compare: -1.04 becomes -1.0 and does not
     * count, while -1.06 becomes -1.1 and does.
     */
    fun isBeyondBareGroundNoise(changeInches: Double): Boolean =
        BigDecimal(changeInches).setScale(1, RoundingMode.HALF_EVEN) <
            BigDecimal(-BARE_GROUND_NOISE_INCHES)

    /**
     * Maps a statistically computed trend to the trend Snotex presents with a conditions value.
     * When the depth displays as zero, only a drop beyond bare-ground noise is shown as falling;
     * anything else shows as stable. A stale observation shows stable at zero depth without such
     * a drop, otherwise unknown. Without a depth, a falling trend becomes unknown.
     */
    fun presentedTrend(
        computed: SnowTrend,
        currentDepthInches: Double?,
        windowChangeInches: Double?,
        observationIsStale: Boolean = false,
    ): SnowTrend {
        val showsZero = currentDepthInches != null && displaysAsZero(currentDepthInches)
        val droppedBeyondNoise =
            showsZero && windowChangeInches != null && isBeyondBareGroundNoise(windowChangeInches)
        // Staleness is checked before the null-depth case, so stale data with no depth is always
        // UNKNOWN.
        if (observationIsStale) {
            return if (showsZero && !droppedBeyondNoise) SnowTrend.STABLE else SnowTrend.UNKNOWN
        }
        if (currentDepthInches == null) {
            return if (computed == SnowTrend.FALLING) SnowTrend.UNKNOWN else computed
        }
        if (!showsZero) return computed

        return if (droppedBeyondNoise) SnowTrend.FALLING else SnowTrend.STABLE
    }
}
