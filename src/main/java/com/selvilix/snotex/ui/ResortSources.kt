/*
 * Groups the resort, nearby-snow, forecast and snow repositories into one object that can be
 * passed around as a single dependency.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.data.ForecastRepository
import com.selvilix.snotex.data.NearbySnowRepository
import com.selvilix.snotex.data.ResortsRepository
import com.selvilix.snotex.data.SnowRepository

class ResortSources(
    val resorts: ResortsRepository,
    val nearby: NearbySnowRepository,
    val forecasts: ForecastRepository,
    val snow: SnowRepository,
)
