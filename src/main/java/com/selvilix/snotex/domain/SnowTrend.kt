/*
 * Direction of a snow-depth change, with UNKNOWN when none applies.
 */
package com.selvilix.snotex.domain

enum class SnowTrend { RISING, FALLING, STABLE, UNKNOWN }
