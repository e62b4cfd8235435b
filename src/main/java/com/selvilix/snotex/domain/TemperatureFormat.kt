package com.selvilix.snotex.domain

/**
 * Renders air temperature as a bare `°F` figure (e.g. `"34°F"`): Fahrenheit with a
 * trailing `°F`. Rounded to whole degrees via [SnowDepthFormat.fixed].
 */
object TemperatureFormat {
  /** Renders a Fahrenheit value as a bare degree-Fahrenheit figure, e.g. `"34°F"`. */
  fun fahrenheit(value: Double): String = "${SnowDepthFormat.fixed(value, 0)}°F"
}
