package com.selvilix.snotex.data

import com.selvilix.snotex.domain.NwsForecastDocument
import com.selvilix.snotex.domain.NwsSevenDayDocument
import com.selvilix.snotex.domain.RefreshFailure

/**
 * Per-station forecast state.
 *
 * [document]: most recently installed forecast, or null.
 * [lastFailure]: most recent forecast refresh failure.
 * [isLoading]: true while a forecast refresh is in flight for this station.
 * [sevenDay]: most recently installed seven-day outlook, or null.
 * [sevenDayFailure]: most recent seven-day refresh failure, kept separately
 *   from [lastFailure].
 * [sevenDayNotCovered]: true when no seven-day outlook is available for this station.
 * [isLoadingSevenDay]: true while a seven-day refresh is in flight for this station.
 */
data class ForecastEntry(
    val document: NwsForecastDocument? = null,
    val lastFailure: RefreshFailure? = null,
    val isLoading: Boolean = false,
    val sevenDay: NwsSevenDayDocument? = null,
    val sevenDayFailure: RefreshFailure? = null,
    val sevenDayNotCovered: Boolean = false,
    val isLoadingSevenDay: Boolean = false,
)
