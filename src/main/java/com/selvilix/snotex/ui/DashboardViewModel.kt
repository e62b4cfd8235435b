package com.selvilix.snotex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvilix.snotex.data.DashboardState
import com.selvilix.snotex.data.ForecastRepository
import com.selvilix.snotex.data.ForecastState
import com.selvilix.snotex.data.GroupsState
import com.selvilix.snotex.data.SnowRepository
import com.selvilix.snotex.data.StationRemovals
import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.domain.DashboardFilter
import com.selvilix.snotex.domain.DashboardFilters
import com.selvilix.snotex.domain.DataStatusText
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.domain.forecastPoint
import com.selvilix.snotex.domain.isWarning
import com.selvilix.snotex.presentation.RemovalNotice
import com.selvilix.snotex.presentation.StationPresenter
import com.selvilix.snotex.presentation.StationRemovalContent
import com.selvilix.snotex.presentation.StationRowModel
import com.selvilix.snotex.presentation.UndoOffers
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import java.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch

/**
 * Dashboard of the user's saved stations: rows with their cached forecasts, the group
 * filter, a data status badge, messages, and an undo offer for removed stations.
 */
internal class DashboardViewModel(
    private val repository: SnowRepository,
    private val clock: Clock,
    private val groupFilter: DashboardGroupFilter? = null,
    private val removals: StationRemovals = StationRemovals(repository, groupFilter?.groups),
    private val forecasts: ForecastRepository? = null,
) : ViewModel() {

    private val message = MutableStateFlow<String?>(null)

    // Only present when forecasts are available.
    private val forecastCoordinator: DashboardForecastCoordinator? =
        forecasts?.let { DashboardForecastCoordinator(it, viewModelScope) }

    /**
     * flowOf supplies a single value so combine still emits when no forecast repository is given.
     */
    private val forecastState: Flow<ForecastState> = forecasts?.state ?: flowOf(ForecastState())

    // Undo offers for removed stations.
    private val undoOffers = UndoOffers<StationRemovals.Removed>()
    val undo: StateFlow<RemovalNotice?> = undoOffers.notice

    // Without a group filter the selection is fixed to All.
    private val selected: StateFlow<DashboardFilter?> =
        groupFilter?.selection ?: MutableStateFlow(DashboardFilter.All)

    /**
     * Without a group filter a single already-loaded GroupsState stands in, so combine is never
     * blocked and hasLoaded does not wait on groups.
     */
    private val groupsState: Flow<GroupsState> =
        groupFilter?.groups?.state ?: flowOf(GroupsState(true))

    // Emits once a minute so time-relative row labels are re-derived while the dashboard is shown.
    private val minuteTick = flow {
        // The tick emits before its first delay. Otherwise combine would hold the dashboard at its
        // default for a whole minute.
        while (true) {
            emit(Unit)
            delay(MINUTE_MS)
        }
    }

    /**
     * combine waits until every source has emitted once, and its typed overload takes at most five
     * flows, so message and forecast state are paired first. Upstream collection, including the
     * minute tick, stops five seconds after the last subscriber leaves. Until then the default
     * DashboardUi is shown.
     */
    val ui: StateFlow<DashboardUi> = combine(
        repository.state,
        groupsState,
        selected,
        minuteTick,
        combine(message, forecastState) { snackbar, cachedForecasts -> snackbar to cachedForecasts },
    ) { state, groups, chosen, _, (snackbar, cachedForecasts) ->
        toUi(state, groups, chosen, snackbar, cachedForecasts)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), DashboardUi())

    /** A saved station whose entry a new state replaced, with the entries it replaced, oldest first. */
    class StationUpdate(val stationId: String, val priorsByBatch: List<StationEntry>)

    /** The saved stations whose entry changed, one update per station and new state. */
    val stationUpdates: Flow<StationUpdate> = repository.state
        .map { state -> state.entries.associateBy { it.station.id } }
        .runningFold(emptyMap<String, StationEntry>() to emptyMap<String, StationEntry>()) { (_, before), now -> before to now }
        .transform { (before, now) ->
            before.forEach { (id, prior) ->
                if (now[id]?.let { it != prior } == true) emit(StationUpdate(id, listOf(prior)))
            }
        }

    /** The rows already follow the repository state; this records what the update changed on [row]. */
    fun applyDataUpdate(prior: StationEntry, row: StationRowModel) {
        AppLog.d("Dashboard", "${row.stationId} updated: ${prior.latest?.depthInches} in before, now ${row.depthLine}")
    }

    init {
        // Load the saved snapshot if needed, then refresh.
        viewModelScope.launch {
            // The saved snapshot is loaded first, and only if not yet loaded, so refresh always
            // runs on top of it.
            if (!repository.state.value.hasLoaded) repository.load()
            repository.refresh()
        }
        // Load the groups, and fall back to All when the chosen group disappears.
        groupFilter?.let {
            viewModelScope.launch { it.loadIfNeeded() }
            viewModelScope.launch { rememberAllWhenTheChosenGroupIsGone(groupFilter) }
        }
    }

    /** Reports the forecast points currently visible on screen. */
    internal fun visibleForecastPoints(points: List<Coordinates>) {
        forecastCoordinator?.visible(points)
    }

    /** Nothing is visible any more. */
    internal fun clearVisibleForecastPoints() {
        forecastCoordinator?.clear()
    }

    fun select(filter: DashboardFilter) {
        groupFilter ?: return
        // The choice is applied synchronously. Persisting it suspends, so it runs in its own
        // coroutine.
        groupFilter.select(filter)
        // Apply the choice now, then persist it.
        viewModelScope.launch { groupFilter.remember(filter) }
    }

    /** Selects All when the chosen filter no longer applies to the loaded groups. */
    private suspend fun rememberAllWhenTheChosenGroupIsGone(filter: DashboardGroupFilter) {
        // Selection is reset only once groups have loaded and are readable, so a list still
        // loading or unreadable never discards a saved choice.
        filter.groups.state
            .combine(filter.selection) { state, chosen -> state to chosen }
            .collect { (state, chosen) ->
                if (state.hasLoaded && !state.unreadable && chosen != null &&
                    DashboardFilters.effective(chosen, state.data) != chosen
                ) {
                    // This goes through select, so the fallback to All is applied and also
                    // remembered.
                    select(DashboardFilter.All)
                }
            }
    }

    /** Non-forced refresh. */
    fun refreshIfDue() {
        viewModelScope.launch { repository.refresh() }
    }

    fun pullToRefresh() {
        viewModelScope.launch { repository.refresh(force = true) }
    }

    /**
     * On every reconnection, refreshes the dashboard and lets the forecast coordinator know.
     */
    suspend fun refreshOnReconnection() {
        // This suspends for as long as the caller keeps collecting. Each reconnection triggers a
        // non-forced refresh.
        repository.reconnected.collect {
            refreshIfDue()
            forecastCoordinator?.reconnected()
        }
    }

    fun remove(stationId: String) {
        viewModelScope.launch {
            try {
                // A null result means nothing was removed, so no undo is offered.
                val removed = removals.remove(stationId) ?: return@launch
                undoOffers.offer(
                    StationRemovalContent.removedFromDashboard(removed.entry.station.name),
                    removed,
                )
            } catch (error: IOException) {
                AppLog.e("Dashboard", "Could not remove a station", error)
                message.value = "Couldn't finish removing the station. Please retry after storage is available."
            }
        }
    }

    fun undoRemoval(noticeId: Long) {
        // With no matching offer, nothing is restored.
        val removed = undoOffers.take(noticeId) ?: return
        val name = removed.entry.station.name
        viewModelScope.launch {
            try {
                val outcome = removals.restore(removed)
                // A station that did not come back is reported ahead of one whose groups or
                // comparison only partly came back.
                val warning = when {
                    !outcome.stationBack -> StationRemovalContent.undoUnreadable(name)
                    !outcome.complete -> StationRemovalContent.undoPartial(
                        name, outcome.groupsBack, outcome.compareBack,
                    )
                    else -> null
                }
                // A complete restore leaves any current message untouched.
                if (warning != null) message.value = warning
            } catch (error: IOException) {
                AppLog.e("Dashboard", "Could not put a removed station back", error)
                message.value = StationRemovalContent.undoFailed(name)
            }
        }
    }

    fun dismissUndo(noticeId: Long) {
        undoOffers.dismiss(noticeId)
    }

    fun dropUndo() {
        undoOffers.clear()
    }

    fun dismissMessage() {
        message.value = null
    }

    private companion object {
        const val STOP_TIMEOUT_MS = 5_000L
        const val MINUTE_MS = 60_000L
    }

    private fun toUi(
        state: DashboardState,
        groups: GroupsState,
        chosen: DashboardFilter?,
        message: String?,
        forecasts: ForecastState,
    ): DashboardUi {
        val dataStatus = StationPresenter.dashboardStatus(state, clock)?.let { status ->
            StatusBadgeUi(DataStatusText.text(status, clock.instant()), status.isWarning)
        }
        // A missing group filter yields null, which == true turns into false.
        val filterReady = groupFilter?.let { groups.hasLoaded && !groups.unreadable } == true
        // While groups are loading or unreadable, every row is shown under All rather than hidden
        // by a stale filter.
        val activeFilter = if (filterReady && chosen != null) {
            DashboardFilters.effective(chosen, groups.data)
        } else {
            DashboardFilter.All
        }
        val visible = state.entries.filter { entry ->
            DashboardFilters.matches(activeFilter, groups.data, entry.station.id)
        }
        val empty = when {
            // When saved stations can't be read, savedStationsUnreadable reports it, so the
            // no-stations text is suppressed.
            state.entries.isEmpty() -> {
                if (state.savedStationsUnreadable) DashboardEmpty.NONE else DashboardEmpty.NO_STATIONS
            }
            visible.isNotEmpty() -> DashboardEmpty.NONE
            activeFilter is DashboardFilter.Group -> DashboardEmpty.NOTHING_IN_GROUP
            activeFilter == DashboardFilter.Ungrouped -> DashboardEmpty.NOTHING_UNGROUPED
            else -> DashboardEmpty.NONE
        }

        return DashboardUi(
            hasLoaded = state.hasLoaded && groups.hasLoaded && chosen != null,
            rows = visible.map { entry ->
                // Cached forecast for the station's forecast point, if it has one.
                val point = entry.station.forecastPoint()
                // A station without a forecast point gets no cached forecast.
                val forecast = point?.let { coordinates -> forecasts.entries[ForecastRepository.key(coordinates)] }
                StationPresenter.dashboardRow(
                    entry,
                    clock,
                    forecast,
                    state.isOffline,
                )
            },
            filter = if (filterReady && groups.data.groups.isNotEmpty()) {
                // The filter is offered only when at least one group exists.
                DashboardFilterUi(DashboardFilters.options(groups.data), activeFilter)
            } else {
                null
            },
            empty = empty,
            status = dataStatus,
            isRefreshing = state.isRefreshing,
            savedStationsUnreadable = state.savedStationsUnreadable,
            message = message,
        )
    }
}
