/*
 * Builds the settings screen's catalog state by merging the station catalog, the saved catalog
 * scope, storage health and the remote dashboard, forecast and nearby states into one
 * SettingsCatalogUi flow. The remote states are first folded into a private Remote value, which is
 * then fed into the outer combine. onShown loads the scope, the catalog cache and the inspection
 * under a mutex, then bumps a counter that rebuilds the merged state. chooseScope and reload write
 * through the preference and the catalog, and only scope save failures are shown to the user.
 */
package com.selvilix.snotex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selvilix.snotex.data.DashboardState
import com.selvilix.snotex.data.ForecastState
import com.selvilix.snotex.data.NearbySnowState
import com.selvilix.snotex.data.SharedCatalogState
import com.selvilix.snotex.data.SnowRepository
import com.selvilix.snotex.data.local.CatalogScopePreference
import com.selvilix.snotex.data.local.StorageDomain
import com.selvilix.snotex.data.local.StorageHealth
import com.selvilix.snotex.data.local.StorageProblem
import com.selvilix.snotex.domain.CatalogScope
import com.selvilix.snotex.presentation.SettingsHealthContent

import java.time.Clock
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SettingsCatalogViewModel(
    private val snow: SnowRepository,
    private val preference: CatalogScopePreference,
    storage: StorageHealth,
    forecasts: StateFlow<ForecastState>,
    nearby: StateFlow<NearbySnowState>,
    private val clock: Clock,
    authoredUnreadable: Flow<Set<StorageDomain>> = flowOf(emptySet()),
    private val inspect: suspend () -> Unit,
) : ViewModel() {
    private val scopeError = MutableStateFlow<String?>(null)
    /**
     * Its value is never read. Each increment only makes the remote combine emit again, and
     * because the value changes, the StateFlow never drops it as an equal update.
     */
    private val shown = MutableStateFlow(0)
    /**
     * Serializes onShown runs so that two quick shows never interleave their loading and
     * inspection steps.
     */
    private val inspection = Mutex()
    private data class Remote(
        val snow: DashboardState,
        val forecasts: ForecastState,
        val nearby: NearbySnowState,
        val unreadable: Set<StorageDomain>,
    )
    /**
     * kotlinx combine has typed overloads for at most five flows, so these five are grouped here
     * and passed to ui as a single input.
     */
    private val remote = combine(
        snow.state,
        forecasts,
        nearby,
        authoredUnreadable,
        shown,
    ) { dashboard, forecastState, nearbyState, unreadable, _ ->
        Remote(dashboard, forecastState, nearbyState, unreadable)
    }

    /**
     * Upstream collection stays active for 5 s after the last collector leaves, and a default
     * SettingsCatalogUi is the initial value.
     */
    val ui: StateFlow<SettingsCatalogUi> = combine(
        snow.stationCatalog.state,
        preference.state,
        storage.state,
        remote,
        scopeError,
    ) { catalog, scope, storageDomains, remote, error ->
        val domains = storageDomains.toMutableMap()
        // Unreadable user-authored domains are overlaid on recorded problems, starting from a
        // default StorageProblem when none exists. Refresh content still gets the raw map.
        remote.unreadable.forEach { domain ->
            domains[domain] = (domains[domain] ?: StorageProblem()).copy(unreadable = true)
        }
        // When no scope has been saved, SNOTEL_ONLY is displayed, and the second argument records
        // whether a scope was actually saved.
        SettingsCatalogUi(
            scope ?: CatalogScope.SNOTEL_ONLY,
            scope != null,
            error,
            SettingsHealthContent.catalog(catalog, scope ?: CatalogScope.SNOTEL_ONLY, clock, remote.snow.connection),
            catalog.isLoading,
            SettingsHealthContent.savedData(domains),
            SettingsHealthContent.refresh(remote.snow, catalog, remote.forecasts, remote.nearby, storageDomains),
        )
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SettingsCatalogUi())

    /** Under the inspection lock: loads the saved scope, reads the catalog cache if needed, runs [inspect],
     * then bumps [shown] so the remote state is recombined. */
    fun onShown() {
        viewModelScope.launch {
            inspection.withLock {
                preference.load()
                snow.stationCatalog.readCacheIfNeeded()
                inspect()
                shown.value += 1
            }
        }
    }

    fun chooseScope(choice: CatalogScope) {
        viewModelScope.launch {
            val saved = preference.save(choice)
            // After a failed save, the error stays set until a later successful save clears it.
            scopeError.value = if (saved) null else "Couldn't save catalog scope. Your previous choice is still selected. Try again."
        }
    }

    fun reload() {
        viewModelScope.launch {
            try {
                snow.stationCatalog.load(forceRefresh = true)
            } catch (e: CancellationException) {
                // The exception is rethrown so that cancelling viewModelScope still ends this
                // coroutine instead of being swallowed by the catch below.
                throw e
            } catch (e: Exception) {
                // Reload failures are ignored here.
            }
        }
    }
}
