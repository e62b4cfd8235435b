package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.SlopeAngle

/**
 * Where the slope-angle screen is in its lifecycle.
 *
 * The screen shows a value only once it has one; until then it shows that it is waiting, and if
 * the phone has no usable motion sensor it says so rather than showing zeros.
 */
sealed interface SlopeReading {

    /** No reading yet, waiting for the first sensor sample. */
    data object Waiting : SlopeReading

    /** Readings are arriving. */
    data class Live(val angle: SlopeAngle) : SlopeReading

    /** The phone has no motion sensor the tool can use, so there is no reading to show. */
    data object Unavailable : SlopeReading
}
