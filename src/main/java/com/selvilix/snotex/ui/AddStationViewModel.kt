/*
 * Builds the add-station screen by combining user inputs, saved dashboard stations, the optional
 * target group, the catalog scope and the cached station catalog into one AddStationUi, computed
 * on a background dispatcher. User actions write to a single inputs flow, and each change re-runs
 * that combine. Add and removal work runs in viewModelScope and reports its outcome as a message.
 * Adds go to the repository or to a group adder, and removal with confirmation is offered only in
 * dashboard mode. The isAdding, isRemoving and pendingRemoval flags keep adds and removals from
 * overlapping.
 */
package com.selvilix.snotex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvilix.snotex.data.AddToGroupResult
import com.selvilix.snotex.data.FeaturedGroup
import com.selvilix.snotex.data.FeaturedStations
import com.selvilix.snotex.data.GroupsState
import com.selvilix.snotex.data.SnowRepository
import com.selvilix.snotex.data.api.SnowDataException
import com.selvilix.snotex.data.local.CatalogScopePreference
import com.selvilix.snotex.domain.CatalogScope
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.presentation.StationSearch
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Loads and searches the station catalog for adding a station to the dashboard or to a group.
 *
 * Search runs on-device over the loaded catalog.
 */
class AddStationViewModel(
    private val repository: SnowRepository,
    private val featuredGroups: List<FeaturedGroup>,
    /** When set, adds go to this group instead of the dashboard. */
    private val groupTarget: AddToGroup? = null,
    private val scopePreference: CatalogScopePreference? = null,
    /** Dispatcher the catalog filtering runs on. */
    private val filtering: CoroutineDispatcher = Dispatchers.Default,
    /** Checks that a removed station left no group/Compare references behind. */
    private val verifyRemoval: suspend (ComparePlace) -> Boolean = { false },
) : ViewModel() {

    // Makes loadIfNeeded fetch only once per instance; retry does not check or set it.
    private var loadStarted = false

    // Holds every user-driven value in one immutable snapshot, so a single update can change
    // several flags at once, as confirmRemoval does when it clears pendingRemoval and sets
    // isRemoving together.
    private data class Inputs(
        val query: String = "",
        val stateFilter: String? = null,
        val message: String? = null,
        val pendingRemoval: PendingPlaceRemoval? = null,
        val isRemoving: Boolean = false,
        val isAdding: Boolean = false,
    )
    private val inputs = MutableStateFlow(Inputs())

    /** Text shown in the search field. */
    var queryText by mutableStateOf("")
        // Updated on the caller's thread before inputs changes, so the text field does not wait
        // for ui.query, which comes back only after the combine runs on [filtering].
        private set

    // combine emits only after every source has emitted once, so without a group target a
    // one-value flow stands in for the missing groups flow.
    private val groupsState: Flow<GroupsState> = groupTarget?.groups?.state ?: flowOf(GroupsState(true))
    // Without a preference the scope is fixed at SNOTEL_ONLY, so the null scope case below never
    // applies.
    private val scopeState: Flow<CatalogScope?> = scopePreference?.state ?: flowOf(CatalogScope.SNOTEL_ONLY)

    /** Combined screen state, computed on [filtering]. */
    val ui: StateFlow<AddStationUi> = combine(
        inputs, repository.state, groupsState, repository.stationCatalog.state, scopeState,
    ) { inputs, repositoryState, groupsState, catalog, scope ->
        val isBrowsing = inputs.query.isBlank() && inputs.stateFilter == null
        // Null both without a group target and when the target's id is not in the loaded groups.
        val targetGroup = groupTarget?.let { target -> groupsState.data.group(target.groupId) }
        // The scope falls back to SNOTEL_ONLY here even while a null scope still reports Loading,
        // so the filter always gets a non-null scope.
        val scopedCatalog = (scope ?: CatalogScope.SNOTEL_ONLY).filter(catalog.snapshot?.stations.orEmpty())
        // Load order:
        // - An undecided scope preference stays loading.
        // - A cached snapshot shows even while refreshing or after a failure.
        // - A failure with nothing cached is reported, typed by the failure kind.
        // - Everything else is loading.
        val load = when {
            scope == null -> CatalogLoad.Loading
            catalog.snapshot != null -> CatalogLoad.Ready(
                catalog.failure != null,
                catalog.isLoading,
            )
            // A failure is reported only after the cache has been read and no fetch is running.
            // For example, no snapshot, a finished fetch and a Network failure give the TRANSPORT
            // message.
            !catalog.isLoading && catalog.cacheRead && catalog.failure != null -> CatalogLoad.Failed(
                messageFor(
                    when (catalog.failure) {
                        is RefreshFailure.Network -> SnowDataException.Kind.TRANSPORT
                        else -> SnowDataException.Kind.SERVER
                    },
                ),
            )
            else -> CatalogLoad.Loading
        }
        val query = inputs.query
        val stateFilter = inputs.stateFilter
        // The state choices come from the whole scoped catalog, not from the results, so picking a
        // state or typing does not shrink the list of states.
        val stateOptions = StationSearch.states(scopedCatalog)
        // Featured stations show only with no query and no state filter, matching isBrowsing.
        val featuredStations = if (isBrowsing) {
            FeaturedStations.resolve(featuredGroups, scopedCatalog)
        } else {
            emptyList()
        }
        // Runs even while browsing, so results are always filled alongside the featured list.
        val results = StationSearch.filter(
            scopedCatalog,
            inputs.query,
            inputs.stateFilter,
        )
        // Arguments are positional and must follow the order of AddStationUi's parameters. The
        // group-missing flag is true only when a target is set and the groups have loaded readably
        // without that id, so a group list that is still loading or unreadable is never shown as
        // gone.
        AddStationUi(
            load,
            query,
            stateFilter,
            stateOptions,
            featuredStations,
            results,
            isBrowsing,
            repositoryState.entries.map { it.station.id }.toHashSet(),
            groupTarget != null,
            targetGroup?.name,
            groupTarget?.let { target ->
                groupsState.data.placeIdsIn(target.groupId, PlaceType.STATION).toSet()
            }.orEmpty(),
            groupTarget != null && groupsState.hasLoaded && !groupsState.unreadable && targetGroup == null,
            inputs.message,
            inputs.pendingRemoval,
            inputs.isRemoving,
            inputs.isAdding,
        )
    }.flowOn(filtering).stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), AddStationUi())

    // The three loads run one after another in a single coroutine, in this order.
    init {
        viewModelScope.launch {
            repository.loadIfNeeded()
            scopePreference?.load()
            groupTarget?.groups?.loadIfNeeded()
        }
    }

    /** Starts the initial catalog fetch once. */
    fun loadIfNeeded() {
        if (loadStarted) return
        loadStarted = true
        // Errors are not surfaced here; they show up through the catalog state that feeds the
        // combine.
        load(forceRefresh = false)
    }

    fun retry() { load(forceRefresh = true) }

    fun onQueryChange(query: String) {
        queryText = query
        // Only the inputs update re-runs the search; changing queryText alone changes nothing in
        // ui.
        inputs.update { it.copy(query = query) }
    }

    // A null state removes the state filter.
    fun onStateFilter(state: String?) = inputs.update { it.copy(stateFilter = state) }

    /** Clears the query, the state filter and any pending removal. */
    fun resetSearch() {
        queryText = ""
        inputs.update { it.copy(query = "", stateFilter = null, pendingRemoval = null) }
    }

    fun add(station: Station) {
        // Blocks adding while another add or a removal is running or waiting for confirmation.
        // isAdding is set before the coroutine starts, so a second tap right away returns here.
        if (inputs.value.isAdding || inputs.value.isRemoving || inputs.value.pendingRemoval != null) return
        inputs.update { it.copy(isAdding = true) }
        viewModelScope.launch {
            try {
                if (groupTarget != null) {
                    addToGroup(groupTarget, station)
                } else {
                    // Only IOException becomes a message; the finally block clears isAdding on
                    // every outcome, including cancellation.
                    repository.add(station)
                }
            } catch (e: IOException) {
                AppLog.e("AddStation", "Could not save a station", e)
                inputs.update {
                    it.copy(message = "Couldn't finish saving ${station.name}. Reopen the app or try again when storage is available.")
                }
            } finally { inputs.update { it.copy(isAdding = false) } }
        }
    }

    /** Asks for confirmation only when the station is saved on the dashboard. */
    fun requestRemoval(station: Station) {
        // Removal exists only in dashboard mode, and only one request may be pending.
        if (groupTarget != null || inputs.value.isAdding || inputs.value.isRemoving ||
            inputs.value.pendingRemoval != null) return
        // Stations that are not saved on the dashboard are ignored; the id and name come from the
        // saved entry, not from the argument.
        repository.state.value.entries.firstOrNull { it.station.id == station.id }?.station?.let {
            inputs.update { state -> state.copy(pendingRemoval = PendingPlaceRemoval(it.id, it.name)) }
        }
    }

    fun cancelRemoval() = inputs.update { it.copy(pendingRemoval = null) }

    fun confirmRemoval() {
        // Read before the guard, so a call with nothing pending returns without touching any
        // flags.
        val target = inputs.value.pendingRemoval ?: return
        if (groupTarget != null || inputs.value.isAdding || inputs.value.isRemoving) return
        // Clearing the confirmation and setting isRemoving in one update keeps a second confirm
        // from starting another removal.
        inputs.update { it.copy(pendingRemoval = null, isRemoving = true) }
        viewModelScope.launch {
            try {
                val outcome = repository.removeWithStatus(target.id)
                // A null outcome skips both the cache note and the reference check.
                val message = if (outcome == null) {
                    "${target.name} is no longer saved on your Dashboard."
                } else {
                    // The default checker returns false, so without one every removal message
                    // includes the reference note.
                    val referencesCleared = verifyRemoval(ComparePlace(PlaceType.STATION, target.id))
                    // Example: cacheUpdated false and references cleared give "Name removed from
                    // your Dashboard. Cached readings could not be cleared."
                    val cacheNote = if (outcome.cacheUpdated) "" else " Cached readings could not be cleared."
                    val referencesNote = if (!referencesCleared) {
                        " Could not confirm that all group/Compare references were cleared."
                    } else {
                        ""
                    }
                    "${target.name} removed from your Dashboard.$cacheNote$referencesNote"
                }
                inputs.update { it.copy(message = message) }
            } catch (e: IOException) {
                AppLog.e("AddStation", "Could not remove a station", e)
                inputs.update {
                    it.copy(message = "Couldn't finish removing ${target.name}. Please retry after storage is available.")
                }
            } finally { inputs.update { it.copy(isRemoving = false) } }
        }
    }

    private suspend fun addToGroup(target: AddToGroup, station: Station) {
        val result = target.adder.add(station, target.groupId)
        // The when covers each listed result, so a new AddToGroupResult case has to be added here.
        val message = when (result) {
            // No message when the station ends up in the group.
            is AddToGroupResult.Added -> null
            AddToGroupResult.AlreadyInGroup -> null
            AddToGroupResult.GroupGone -> "That group no longer exists."
            AddToGroupResult.GroupsUnavailable -> "Your groups can't be changed right now."
            AddToGroupResult.SaveFailed -> "Couldn't finish saving ${station.name}. Reopen the app or try again when storage is available."
            AddToGroupResult.SavedButNotGrouped -> {
                // Reads the group name at the time of the message and falls back to "the group"
                // when the group is not found.
                val name = target.groups.state.value.data.group(target.groupId)?.name ?: "the group"
                "${station.name} was saved to your Dashboard, but its group membership could not be confirmed. Check $name or try again."
            }
        }
        // A null message leaves any earlier message in place instead of clearing it.
        if (message != null) inputs.update { it.copy(message = message) }
    }

    fun dismissMessage() = inputs.update { it.copy(message = null) }

    private fun load(forceRefresh: Boolean) {
        viewModelScope.launch {
            try {
                // Passing forceRefresh true lets retry fetch again even when a catalog is already
                // loaded.
                repository.catalog(forceRefresh)
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation still propagates and is not swallowed by the
                // catch below.
                throw error
            } catch (_: Exception) {
                // Failures are reported through the catalog state.
            }
        }
    }

    /** Maps a failure kind to the message shown when no catalog could be loaded. */
    private fun messageFor(kind: SnowDataException.Kind): String = when (kind) {
        SnowDataException.Kind.TRANSPORT -> {
            // Uses the repository's offline flag at the moment ui is computed to choose between
            // the offline and unreachable-service wording.
            if (repository.state.value.isOffline) {
                "You're offline, and the station list hasn't been downloaded yet. Connect and try again."
            } else {
                "SnoTeX couldn't reach its data service, and the station list hasn't been downloaded yet. Try again in a moment."
            }
        }
        else -> GENERIC_FAILURE
    }

    private companion object {
        const val GENERIC_FAILURE = "Couldn't load the station list. Try again in a moment."
        /**
         * Keeps the upstream combine running for five seconds after the last collector leaves, so
         * a brief gap in collection does not restart it.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
