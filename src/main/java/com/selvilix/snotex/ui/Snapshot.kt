package com.selvilix.snotex.ui

import com.selvilix.snotex.data.DashboardState
import com.selvilix.snotex.data.ForecastState
import com.selvilix.snotex.data.NearbySnowState
import com.selvilix.snotex.data.ResortsState

/**
 * Holds four states read together.
 */
internal class Snapshot(
    val resorts: ResortsState,
    val nearby: NearbySnowState,
    val dashboard: DashboardState,
    val forecasts: ForecastState,
)
