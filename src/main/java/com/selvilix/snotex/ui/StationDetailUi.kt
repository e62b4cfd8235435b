package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.ForecastBlock
import com.selvilix.snotex.presentation.Next24Block
import com.selvilix.snotex.presentation.SevenDayBlock
import com.selvilix.snotex.presentation.StationDetailModel

/**
 * A single screen's working state for the station detail screen. Defaults to a not-yet-loaded state.
 */
data class StationDetailUi(
    val hasLoaded: Boolean = false,
    val model: StationDetailModel? = null,
    val status: StatusBadgeUi? = null,
    val isRefreshing: Boolean = false,
    val isMissing: Boolean = false,
    val notice: String? = null,
    val forecast: ForecastBlock? = null,
    val sevenDay: SevenDayBlock? = null,
    val next24: Next24Block? = null,
)
