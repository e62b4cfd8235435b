package com.selvilix.snotex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selvilix.snotex.data.DashboardState
import com.selvilix.snotex.data.ForecastRepository
import com.selvilix.snotex.data.ForecastState
import com.selvilix.snotex.data.SnowRepository
import com.selvilix.snotex.domain.DataStatusText
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.domain.forecastPoint
import com.selvilix.snotex.domain.isWarning
import com.selvilix.snotex.presentation.Next24ForecastPresenter
import com.selvilix.snotex.presentation.RefreshNotice
import com.selvilix.snotex.presentation.SevenDayForecastPresenter
import com.selvilix.snotex.presentation.StationDetailPresenter
import com.selvilix.snotex.presentation.StationForecastPresenter
import com.selvilix.snotex.presentation.StationPresenter

import java.time.Clock

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the station-detail screen for one station. On open it loads the shared
 * [SnowRepository] only if it has not loaded yet, then refreshes BOTH per-station
 * endpoints (daily + hourly) for THIS station together with its regional forecast.
 */
class StationDetailViewModel(
    private val repository: SnowRepository,
    private val clock: Clock,
    private val stationId: String,
    private val forecasts: ForecastRepository,
) : ViewModel() {

    /**
     * A minute ticker so relative ages advance between syncs.
     * Re-emitting on each tick re-computes the model against the clock.
     */
    private val minuteTick: Flow<Unit> = flow {
        // Emitting before the first delay matters because combine produces nothing until every
        // source has emitted once, so the screen would otherwise stay on its default state for a
        // minute.
        while (true) {
            emit(Unit)
            delay(MINUTE_MS)
        }
    }

    /**
     * The pull-to-refresh confirmation text, keyed to the latest reading it was taken
     * against so a newer loaded reading supersedes it.
     */
    private val notice = MutableStateFlow<Pair<String, LatestDepth>?>(null)

    /** The screen's presentation state. */
    val ui: StateFlow<StationDetailUi> =
        combine(repository.state, forecasts.state, notice, minuteTick) { current, forecast, pending, _ ->
            toUi(current, forecast, pending)
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), StationDetailUi())

    /**
     * The load has to finish before refreshAll, because refreshForecast looks the station up in
     * the loaded entries and returns without fetching if it is not there yet.
     */
    init {
        viewModelScope.launch {
            // Only load the repository if it has not loaded yet.
            if (!repository.state.value.hasLoaded) repository.load()
            // Refresh this station's two endpoints + regional forecast.
            refreshAll(force = false)
        }
    }

    /** Non-forced refresh of this station's two endpoints and its regional forecast. */
    fun refreshIfDue() {
        viewModelScope.launch { refreshAll(force = false) }
    }

    /** Calls [refreshIfDue] on every reconnection signalled by the repository; never returns. */
    suspend fun refreshOnReconnection(): Nothing =
        repository.reconnected.collect { refreshIfDue() }

    /**
     * User-initiated pull-to-refresh: forces a fetch of both per-station endpoints and the
     * forecast, and surfaces the confirmation only once the station fetches complete.
     */
    fun pullToRefresh() {
        // The forecast refresh runs in its own coroutine, independent of the station fetches.
        viewModelScope.launch { refreshForecast(force = true) }
        viewModelScope.launch {
            // Clearing first keeps an earlier confirmation from showing while this fetch runs.
            notice.value = null
            // The reading and time are captured before fetching so RefreshNotice can compare the
            // state before and after the pull.
            val before = currentEntry()?.latest
            val started = clock.instant()
            // This suspends until both the daily and hourly fetches have finished, so the state
            // read next already reflects both.
            refreshBoth(force = true)
            val state = repository.state.value
            // If the station is no longer in the entries, no confirmation is shown.
            val after = state.entries.firstOrNull { it.station.id == stationId }
                ?: return@launch
            val pending = RefreshNotice.after(before, after, state.isOffline, started)
            // No notice is stored unless there is both a latest reading to key it to and a message
            // from RefreshNotice.
            after.latest?.let { latest -> pending?.let { notice.value = it to latest } }
        }
    }

    /** Refreshes both per-station endpoints plus the regional forecast concurrently. */
    private suspend fun refreshAll(force: Boolean) {
        // coroutineScope returns only when both children finish, and a failure in one cancels the
        // other and is rethrown.
        coroutineScope {
            launch { refreshBoth(force) }
            launch { refreshForecast(force) }
        }
    }

    /** Refreshes BOTH per-station endpoints (daily + hourly) for THIS station. */
    private suspend fun refreshBoth(force: Boolean) {
        coroutineScope {
            launch { repository.refresh(force, stationId) }
            launch { repository.refreshHourly(stationId, force) }
        }
    }

    /**
     * Fetches this station's regional forecast: the one-day block AND the 7-day block,
     * both running together. Does nothing when the station has no forecast point.
     */
    private suspend fun refreshForecast(force: Boolean) {
        // Without a loaded entry or a forecast point there is nothing to fetch, so no forecast
        // request is made.
        val station = currentEntry()?.station ?: return
        val point = station.forecastPoint() ?: return
        coroutineScope {
            launch { forecasts.refresh(point, force) }
            launch { forecasts.refreshSevenDay(point, force) }
        }
    }

    private fun currentEntry(): StationEntry? =
        repository.state.value.entries.firstOrNull { it.station.id == stationId }

    private fun toUi(
        state: DashboardState,
        forecastState: ForecastState,
        pending: Pair<String, LatestDepth>?,
    ): StationDetailUi {
        // Before the first load, the only state shown is whether a refresh is in progress.
        if (!state.hasLoaded) return StationDetailUi(isRefreshing = state.isRefreshing)
        val entry = state.entries.firstOrNull { it.station.id == stationId }
            ?: return StationDetailUi(hasLoaded = true, isMissing = true)
        // The status is computed over a copy that holds only this entry, so other stations cannot
        // affect this badge.
        val badge = StationPresenter.dashboardStatus(state.copy(entries = listOf(entry)), clock)
            ?.let { StatusBadgeUi(DataStatusText.text(it, clock.instant()), it.isWarning) }
        val forecastEntry = entry.station.forecastPoint()?.let { forecastState.entries[ForecastRepository.key(it)] }
        val model = StationDetailPresenter.model(entry, state.isOffline, clock)
        // The spinner stays visible while the station refresh or either forecast block is still
        // loading.
        val isLoading = state.isRefreshing || forecastEntry?.isLoading == true ||
            forecastEntry?.isLoadingSevenDay == true
        // Surface the pull-to-refresh confirmation only while it still matches the latest reading.
        val notice = pending?.takeIf { it.second == entry.latest }?.first
        return StationDetailUi(
            hasLoaded = true,
            model = model,
            status = badge,
            isRefreshing = isLoading,
            notice = notice,
            forecast = StationForecastPresenter.block(
                entry.station, forecastEntry, clock.instant(), deviceOffline = state.isOffline,
            ),
            sevenDay = SevenDayForecastPresenter.block(
                entry.station, forecastEntry, clock.instant(), deviceOffline = state.isOffline,
            ),
            next24 = Next24ForecastPresenter.block(
                entry.station, forecastEntry, clock.instant(), deviceOffline = state.isOffline,
            ),
        )
    }

    private companion object {
        /** How often displayed ages recompute between syncs. */
        const val MINUTE_MS = 60_000L

        /** Keep collecting briefly after the last subscriber leaves. */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
