package com.selvilix.snotex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvilix.snotex.data.ForecastRepository
import com.selvilix.snotex.data.NearbyLookup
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
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Presentation state for the resort detail. It combines the snapshots of the
 * injected sources with the nearby-station search, the refresh count and the
 * user message into one [ResortDetailUi].
 *
 * A resort with no coordinates resolves to [NearbyStatus.NoCoordinates], and no
 * forecast or nearby-station refresh is started for it.
 *
 * Adding a station is refused when the saved-stations page is unreadable.
 *
 * @param sources The collaborators the screen composes; see [ResortSources].
 * @param clock The presentation clock passed to the presenter.
 * @param resortId The id of the resort this screen shows.
 */
class ResortDetailViewModel(
    private val sources: ResortSources,
    private val clock: Clock,
    private val resortId: String,
) : ViewModel() {
    private val nearbyStatus =
        MutableStateFlow<NearbyStatus>(NearbyStatus.Loading)

    // Counts refreshes in flight so overlapping refreshes keep the spinner up
    // until the last one ends.
    private val refreshing = MutableStateFlow(0)
    private val message = MutableStateFlow<String?>(null)

    /**
     * Keeps the upstream sources collected for 5 seconds after the last subscriber leaves.
     */
    val ui: StateFlow<ResortDetailUi> =
        combine(
            sources.snapshots(),
            nearbyStatus,
            refreshing,
            message,
        ) { snapshot, search, inFlight, text ->
            if (!snapshot.resorts.hasLoaded) {
                // Before the catalogue has loaded, only the spinner state is shown.
                return@combine ResortDetailUi(
                    isRefreshing = inFlight > 0,
                )
            }
            val resort =
                snapshot.resorts.resorts.firstOrNull { it.id == resortId }
            if (resort == null) {
                // The id is not in the loaded catalogue; it counts as missing only when the
                // catalogue itself was readable.
                return@combine ResortDetailUi(
                    hasLoaded = true,
                    isMissing = !snapshot.resorts.unreadable,
                )
            }
            // A resort without coordinates never gets a nearby search, so the held status would
            // stay Loading; NoCoordinates overrides it here.
            val effectiveSearch =
                if (resort.coordinates == null) {
                    NearbyStatus.NoCoordinates
                } else {
                    search
                }
            val nearbyReadings = readings(effectiveSearch, snapshot, sources.nearby)
            val coordinates = resort.coordinates
            val forecast =
                coordinates?.let { snapshot.forecasts.entries[ForecastRepository.key(it)] }
            ResortDetailUi(
                hasLoaded = true,
                model =
                    ResortPresenter.detail(
                        resort = resort,
                        nearby = effectiveSearch,
                        readings = nearbyReadings,
                        forecast = forecast,
                        clock = clock,
                        deviceOffline = snapshot.dashboard.isOffline,
                    ),
                isRefreshing = inFlight > 0,
                savedStationsUnreadable =
                    snapshot.dashboard.savedStationsUnreadable,
                message = text,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ResortDetailUi())

    init {
        // Starts a non-forced refresh as soon as the screen's model is created.
        viewModelScope.launch { refresh(userInitiated = false) }
    }

    /** Refreshes the resort's forecast and nearby stations without forcing. */
    fun refreshIfDue() {
        viewModelScope.launch { refresh(userInitiated = false) }
    }

    fun pullToRefresh() {
        viewModelScope.launch { refresh(userInitiated = true) }
    }

    private suspend fun refresh(userInitiated: Boolean) {
        // Loads the catalogue if it isn't loaded yet, so the resort can be found.
        sources.resorts.loadIfNeeded()
        val resort =
            sources.resorts.state.value.resorts
                .firstOrNull { it.id == resortId }
                ?: return
        val coordinates = resort.coordinates ?: return
        // Counted only after the early returns, so a resort that is missing or has no coordinates
        // never raises the counter.
        refreshing.update { it + 1 }
        try {
            // Waits for both children, so the counter drops only when the forecast and the nearby
            // work have both ended; a failure in one cancels the other.
            coroutineScope {
                launch { sources.forecasts.refresh(coordinates, userInitiated) }
                launch {
                    val search =
                        sources.nearby.nearby(
                            point = coordinates,
                            force = userInitiated,
                        )
                    // Published before the station refresh, so the nearby list can show while its
                    // readings are still loading.
                    nearbyStatus.value = NearbyStatus.Known(search)
                    val stations =
                        (search as? NearbyLookup.Found)?.stations.orEmpty()
                    // A lookup that is not Found, or has no stations, skips the station refresh.
                    if (stations.isNotEmpty()) {
                        // Refreshes the nearby stations, focused on the nearest one.
                        sources.nearby.refresh(
                            stations.map { it.station },
                            stations.first().station.id,
                            userInitiated,
                        )
                    }
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the counter always comes back
            // down and the spinner cannot stick.
            refreshing.update { it - 1 }
        }
    }

    /**
     * Saves a station the resort shows nearby into the snow dashboard. The station
     * is looked up from the nearby list rather than taken as raw data from the UI.
     *
     * When the saved-stations page is unreadable, nothing is added and the user is
     * told so.
     *
     * @param stationId The nearby station to add.
     */
    fun addStation(stationId: String) {
        // Only a station in the current Found lookup can be added; an unknown id, or a search not
        // yet Known, returns without a message.
        val search = (nearbyStatus.value as? NearbyStatus.Known)?.lookup
        val station =
            (search as? NearbyLookup.Found)?.stations
                ?.firstOrNull { it.station.id == stationId }
                ?.station
                ?: return
        viewModelScope.launch {
            // Loads the page first, so the unreadable flag below reflects what was read.
            sources.snow.loadIfNeeded()
            if (sources.snow.state.value.savedStationsUnreadable) {
                message.value =
                    "Your saved stations couldn't be read, so nothing was added. " +
                    "The Dashboard explains what to do."
                return@launch
            }
            try {
                sources.snow.add(station)
                message.value = "${station.name} added to your Dashboard."
                sources.snow.refresh(stationId = station.id)
            } catch (failure: IOException) {
                AppLog.e("Resorts", "Could not save a nearby station", failure)
                message.value = "Couldn't add ${station.name}. Nothing was changed."
            }
        }
    }

    /** Clears the shown message. */
    fun dismissMessage() {
        message.value = null
    }
}
