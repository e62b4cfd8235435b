package com.selvilix.snotex.domain

/**
 * Supplemental readings for a station: snow-water equivalent in inches and observed
 * temperature in Fahrenheit. Each reading is optional; `null` means no usable value
 * was reported for that element. The `*Unavailable` flags mark elements that could
 * not be obtained.
 */
data class SupplementalReadings(
    val sweInches: DatedReading?,
    val temperatureFahrenheit: DatedReading?,
    val sweUnavailable: Boolean = false,
    val temperatureUnavailable: Boolean = false,
)
