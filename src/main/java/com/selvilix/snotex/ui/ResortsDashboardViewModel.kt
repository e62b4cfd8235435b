package com.selvilix.snotex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selvilix.snotex.data.ForecastRepository
import com.selvilix.snotex.data.GroupsState
import com.selvilix.snotex.data.NearbyLookup
import com.selvilix.snotex.domain.DashboardFilter
import com.selvilix.snotex.domain.DashboardFilters
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.presentation.NearbyStatus
import com.selvilix.snotex.presentation.ResortPresenter
import com.selvilix.snotex.util.AppLog

import java.io.IOException
import java.time.Clock

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Saved-resorts dashboard: resorts with their forecasts and nearest station readings,
 * narrowed by the selected group when a group filter is present.
 */
class ResortsDashboardViewModel(
  private val sources: ResortSources,
  private val clock: Clock,
  /**
   * The dashboard's group filter. null = no grouping at all: no selector, no narrowing,
   * and refresh covers every saved resort.
   */
  private val groupFilter: DashboardGroupFilter? = null,
) : ViewModel() {

  private val lookups = MutableStateFlow<Map<String, NearbyStatus>>(emptyMap())
  /**
   * A counter rather than a flag, so overlapping refreshes keep isRefreshing true until the last
   * one ends.
   */
  private val refreshing = MutableStateFlow(0)
  private val message = MutableStateFlow<String?>(null)
  // At most three fetches run at a time.
  private val perResort = Semaphore(MAX_RESORTS_AT_ONCE)

  private data class FilterSnapshot(
    val groups: GroupsState,
    val selected: DashboardFilter?,
  )

  /**
   * Without a group filter, a single fixed snapshot with All selected keeps combine from waiting
   * on group flows.
   */
  private val filterSnapshot =
    groupFilter?.let { gf ->
      combine(gf.groups.state, gf.selection) { g, sel -> FilterSnapshot(g, sel) }
    } ?: flowOf(FilterSnapshot(GroupsState(true), DashboardFilter.All))

  /**
   * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
   * leaves. The default UI is emitted until the first combine.
   */
  val ui: StateFlow<ResortsDashboardUi> =
    combine(
        sources.snapshots(),
        filterSnapshot,
        lookups,
        refreshing,
        message,
      ) { snapshot, filters, nearby, refreshes, currentMessage ->
        val groups = filters.groups
        val selected = filters.selected
        // The filter only acts on loaded, readable group state; otherwise it falls back to All.
        val trusted = groupFilter != null && groups.hasLoaded && !groups.unreadable
        val effective =
          if (trusted && selected != null) DashboardFilters.effective(selected, groups.data)
          else DashboardFilter.All
        val visible =
          snapshot.resorts.resorts.filter {
            DashboardFilters.matches(effective, groups.data, PlaceType.RESORT, it.id)
          }
        // Tells an empty list apart from an empty group or an empty Ungrouped view.
        val emptyReason =
          when {
            // An unreadable list is reported through unreadable, so it gets no empty reason of
            // its own.
            snapshot.resorts.resorts.isEmpty() ->
              if (snapshot.resorts.unreadable) ResortsDashboardEmpty.NONE
              else ResortsDashboardEmpty.NO_RESORTS
            visible.isNotEmpty() -> ResortsDashboardEmpty.NONE
            effective is DashboardFilter.Group -> ResortsDashboardEmpty.NOTHING_IN_GROUP
            effective == DashboardFilter.Ungrouped -> ResortsDashboardEmpty.NOTHING_UNGROUPED
            else -> ResortsDashboardEmpty.NONE
          }
        ResortsDashboardUi(
          // Loaded once resorts and groups have loaded and a selection is known.
          hasLoaded = snapshot.resorts.hasLoaded && groups.hasLoaded && selected != null,
          rows =
            visible.map { resort ->
              val status = statusOf(resort, nearby)
              ResortPresenter.row(
                resort = resort,
                nearby = status,
                primary = readings(status, snapshot, sources.nearby).firstOrNull(),
                forecast = resort.coordinates?.let { snapshot.forecasts.entries[ForecastRepository.key(it)] },
                clock = clock,
                deviceOffline = snapshot.dashboard.isOffline,
              )
            },
          filter =
            if (trusted && groups.data.groups.isNotEmpty())
              DashboardFilterUi(DashboardFilters.options(groups.data), effective)
            else null,
          empty = emptyReason,
          unreadable = snapshot.resorts.unreadable,
          isRefreshing = refreshes > 0,
          message = currentMessage,
        )
      }
      .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ResortsDashboardUi())

  init {
    viewModelScope.launch {
      sources.resorts.loadIfNeeded()
      // Group state is loaded as well so the list can be filtered.
      groupFilter?.loadIfNeeded()
    }
  }

  /**
   * A resort without coordinates has no nearby lookup; one with coordinates shows Loading
   * until its lookup has been recorded.
   */
  private fun statusOf(resort: Resort, lookups: Map<String, NearbyStatus>): NearbyStatus =
    if (resort.coordinates == null) {
      NearbyStatus.NoCoordinates
    } else {
      lookups[resort.id] ?: NearbyStatus.Loading
    }

  /** Refreshes without forcing, leaving fresh data to the repositories' caches. */
  fun refreshIfDue() {
    viewModelScope.launch { refresh(force = false) }
  }

  /** Explicit pull; forces the refresh. */
  fun pullToRefresh() {
    viewModelScope.launch { refresh(force = true) }
  }

  private suspend fun refresh(force: Boolean) {
    sources.resorts.loadIfNeeded()
    groupFilter?.loadIfNeeded()
    // These are the current values at call time; a filter change made during the refresh does not
    // alter which resorts it covers.
    val groups = groupFilter?.groups?.state?.value ?: GroupsState(true)
    // With no selection yet, refresh covers every saved resort.
    val selected = groupFilter?.selection?.value ?: DashboardFilter.All
    val trusted = groupFilter != null && groups.hasLoaded && !groups.unreadable
    val effective =
      if (trusted) DashboardFilters.effective(selected, groups.data)
      else DashboardFilter.All
    val resorts =
      sources.resorts.state.value
        .resorts
        .filter { DashboardFilters.matches(effective, groups.data, PlaceType.RESORT, it.id) }
    // Raised before the try and lowered in finally, so a refresh that fails or is cancelled still
    // gives back its count.
    refreshing.update { it + 1 }
    try {
      // For each visible resort with coordinates, the forecast and the nearby lookup run as
      // separate jobs, each holding one permit while it fetches.
      coroutineScope {
        for (resort in resorts) {
          // Resorts without coordinates get no fetches; their rows show NoCoordinates.
          val coordinates = resort.coordinates ?: continue
          launch {
            // Each job takes its own permit, so a resort's forecast and lookup compete with other
            // resorts' jobs for the same three slots.
            perResort.withPermit {
              sources.forecasts.refresh(coordinates, force = force)
            }
          }
          launch {
            perResort.withPermit {
              val lookup =
                sources.nearby.nearby(
                  point = coordinates,
                  limit = 1,
                  force = force,
                )
              // Recorded before the station refresh, so the row leaves Loading even while that
              // refresh is still running.
              lookups.update { it + (resort.id to NearbyStatus.Known(lookup)) }
              // Refresh the readings of the nearest station found.
              (lookup as? NearbyLookup.Found)?.stations?.firstOrNull()?.let { nearest ->
                sources.nearby.refresh(listOf(nearest.station), force = force)
              }
            }
          }
        }
      }
    } finally {
      refreshing.update { it - 1 }
    }
  }

  fun remove(resortId: String) {
    viewModelScope.launch {
      try { sources.resorts.remove(resortId) }
      catch (error: IOException) {
        AppLog.e("Resorts", "Could not remove a resort", error)
        // Stays visible until dismissMessage; a later failure replaces it.
        message.value = "Couldn't remove the resort. Nothing was changed."
      }
    }
  }

  fun startFresh() {
    viewModelScope.launch {
      try { sources.resorts.startFresh() }
      catch (error: IOException) {
        AppLog.e("Resorts", "Could not set the unreadable resorts file aside", error)
        message.value = "Couldn't start a new list. Nothing was changed."
      }
    }
  }

  fun dismissMessage() { message.value = null }

  private companion object {
    const val MAX_RESORTS_AT_ONCE = 3
  }
}
