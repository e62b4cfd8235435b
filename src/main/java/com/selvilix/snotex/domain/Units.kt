package com.selvilix.snotex.domain

/** Unit conversions for reported observations. */
internal object Units {
    /**
     * Both factors are exact by definition of the inch and the foot, so only floating-point
     * rounding applies.
     */
    private const val MILLIMETERS_PER_INCH = 25.4
    private const val METERS_PER_FOOT = 0.3048

    /** Converts a depth in millimeters to inches. */
    fun inchesFromMillimeters(millimeters: Double): Double = millimeters / MILLIMETERS_PER_INCH

    /** Converts a Celsius temperature to Fahrenheit. */
    fun fahrenheitFromCelsius(celsius: Double): Double = celsius * 9.0 / 5.0 + 32.0

    /** Converts an elevation in meters to feet. */
    fun feetFromMeters(meters: Double): Double = meters / METERS_PER_FOOT
}
