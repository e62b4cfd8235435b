package com.selvilix.snotex.domain

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

/** Snow depth → display string formatting. */
object SnowDepthFormat {

    /**
     * Fixed-format decimal with exactly [digits] fraction digits, rounding the exact binary value
     * of [value] half-even.
     */
    fun fixed(value: Double, digits: Int): String =
        BigDecimal(value).setScale(maxOf(0, digits), RoundingMode.HALF_EVEN).toPlainString()

    /** Whole-inch display. */
    fun wholeInches(value: Double): String = fixed(value, 0)

    /** One-decimal display. */
    fun tenthsInches(value: Double): String = fixed(value, 1)

    /**
     * Signed one-decimal change: "0.0" as-is; positive gains a "+" prefix; negative gains a "-" prefix.
     */
    fun signedTenths(value: Double): String {
        // The magnitude is formatted before the sign is chosen, so -0.04 prints "0.0", not "-0.0".
        // The exact binary value is rounded, so 0.15 gives "0.1".
        val text = tenthsInches(abs(value))
        if (text == "0.0") return text
        return if (value > 0) "+$text" else "-$text"
    }
}
