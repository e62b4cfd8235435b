package com.selvilix.snotex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvilix.snotex.data.CompareAssign
import com.selvilix.snotex.data.CompareRepository
import com.selvilix.snotex.data.CompareState
import com.selvilix.snotex.data.DashboardState
import com.selvilix.snotex.data.NearbyLookup
import com.selvilix.snotex.data.NearbySnowRepository
import com.selvilix.snotex.data.NearbySnowState
import com.selvilix.snotex.data.ResortsRepository
import com.selvilix.snotex.data.ResortsState
import com.selvilix.snotex.data.SnowRepository
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.CompareSlots
import com.selvilix.snotex.domain.DataStatus
import com.selvilix.snotex.domain.DataStatusText
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.isWarning
import com.selvilix.snotex.presentation.ComparePresenter
import com.selvilix.snotex.presentation.CompareResortSnapshot
import com.selvilix.snotex.presentation.CompareTile
import com.selvilix.snotex.presentation.NearbyReading
import com.selvilix.snotex.presentation.NearbyStatus
import com.selvilix.snotex.presentation.StationPresenter
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Compare screen state, built from the shared [SnowRepository] and
 * [CompareRepository] plus the optional resort and nearby-snow repositories.
 *
 * The tile rows and the snapshots that fill them come out of
 * [ComparePresenter].
 */
class CompareViewModel(
    private val snow: SnowRepository,
    private val compare: CompareRepository,
    private val clock: Clock,
    private val resorts: ResortsRepository? = null,
    private val nearby: NearbySnowRepository? = null,
) : ViewModel() {

    private val message = MutableStateFlow<String?>(null)
    private val lookups = MutableStateFlow<Map<String, NearbyStatus>>(emptyMap())
    private val refreshing = MutableStateFlow(0)
    private val resortRequests = Semaphore(MAX_RESORTS_AT_ONCE)

    // Re-renders once a minute so relative times stay current. It fetches nothing.
    private val minuteTick: Flow<Unit> = flow {
        // The loop emits before its first delay, so the first value is immediate. Being a cold
        // flow, it runs only while ui is collected upstream.
        while (true) {
            emit(Unit)
            delay(MINUTE_MS)
        }
    }

    private data class Sources(
        val stations: DashboardState,
        val tiles: CompareState,
        val resorts: ResortsState,
        val nearby: NearbySnowState,
    )

    /**
     * A missing repository is replaced by a one-value flow, because combine would never emit if
     * any of its sources never did.
     */
    private val sources: Flow<Sources> = combine(
        snow.state,
        compare.state,
        resorts?.state ?: flowOf(ResortsState(true)),
        nearby?.state ?: flowOf(NearbySnowState(true)),
    ) { stations, tiles, catalog, nearbyState ->
        Sources(stations, tiles, catalog, nearbyState)
    }

    /**
     * combine emits only after all five flows have emitted once; minuteTick emits at once, so the
     * first render waits only on the data sources. WhileSubscribed keeps the upstream running for
     * STOP_TIMEOUT_MS after the last collector leaves, so a brief gap does not restart it; after
     * that the tick stops too.
     */
    val ui: StateFlow<CompareUi> = combine(
        sources,
        lookups,
        refreshing,
        minuteTick,
        message,
    ) { sources, statuses, activeRefreshes, _, saveMessage ->
        val slots = sources.tiles.slots

        // One snapshot per resort in the catalog, keyed by resort id.
        val resorts = sources.resorts.resorts
        // If two resorts share an id, associate keeps the last one.
        val snapshots = resorts.associate { resort ->
            resort.id to resortSnapshot(resort, statuses[resort.id], sources)
        }
        val tiles = ComparePresenter.tiles(
            slots = slots,
            entries = sources.stations.entries,
            resorts = sources.resorts.resorts,
            resortSnapshots = snapshots,
            isOffline = sources.stations.isOffline,
            clock = clock,
        )

        // The stations the filled tiles show: a station tile's own saved entry,
        // a resort tile's nearest station.
        val referenced = tiles
            .filterIsInstance<CompareTile.Filled>()
            .mapNotNull { tile ->
                when (tile.place.type) {
                    // A station tile whose station is no longer saved gives null and is dropped by
                    // mapNotNull.
                    PlaceType.STATION ->
                        sources.stations.entries.firstOrNull { it.station.id == tile.place.id }
                    PlaceType.RESORT -> snapshots[tile.place.id]?.primary?.entry
                }
            }
            .distinctBy { entry -> entry.station.id }
        CompareUi(
            hasLoaded = sources.stations.hasLoaded &&
                sources.tiles.hasLoaded &&
                sources.resorts.hasLoaded,
            unreadable = sources.tiles.unreadable,
            savedStationsUnreadable = sources.stations.savedStationsUnreadable,
            savedResortsUnreadable = sources.resorts.unreadable,
            // Tiles can be saved only while Compare's own file and both shared
            // saved lists can be read.
            canEdit = !sources.tiles.unreadable &&
                !sources.stations.savedStationsUnreadable &&
                !sources.resorts.unreadable,
            hasStations = sources.stations.entries.isNotEmpty(),
            hasResorts = resorts.isNotEmpty(),
            tiles = tiles,
            status = referenced
                .takeIf { it.isNotEmpty() }
                ?.let { StationPresenter.dashboardStatus(it, sources.stations.connection, clock) }
                ?.toBadge(),
            isRefreshing = sources.stations.isRefreshing || activeRefreshes > 0,
            message = saveMessage,
            entries = sources.stations.entries,
            resorts = resorts,
            slots = sources.tiles.slots,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), CompareUi())

    init {
        viewModelScope.launch { ensureLoaded() }
    }

    /**
     * Called from init and again before every refresh. The loads run one after another.
     */
    private suspend fun ensureLoaded() {
        snow.loadIfNeeded()
        compare.loadIfNeeded()
        resorts?.loadIfNeeded()
        nearby?.loadIfNeeded()
    }

    /** Refreshes what the tiles need without forcing. */
    fun refreshIfDue() = refresh(force = false)

    /** Pull-to-refresh: refreshes what the tiles need with force. */
    fun pullToRefresh() = refresh(force = true)

    /**
     * Refreshes the stations and resorts that [ComparePresenter] picks out of
     * the tiles, all at once, while counting as busy.
     */
    private fun refresh(force: Boolean) {
        viewModelScope.launch {
            ensureLoaded()
            // This reads the current values after ensureLoaded, so the slots and saved lists come
            // from the loaded files.
            val slots = compare.state.value.slots
            val stations = ComparePresenter.stationsToRefresh(
                slots = slots,
                entries = snow.state.value.entries,
            )
            val resortIds = ComparePresenter.resortsToRefresh(
                slots = slots,
                resorts = resorts?.state?.value?.resorts.orEmpty(),
            )
            // This is a counter, not a flag, so overlapping refreshes keep the screen busy until
            // the last one ends.
            refreshing.update { it + 1 }
            try {
                // If any one refresh throws, coroutineScope cancels the others and rethrows.
                coroutineScope {
                    stations.map { id -> async { snow.refresh(force, id) } }
                        .plus(resortIds.map { id -> async { refreshResort(id, force) } })
                        .awaitAll()
                }
            } finally {
                // This runs in finally, so the count is restored even when a refresh throws or the
                // job is cancelled.
                refreshing.update { it - 1 }
            }
        }
    }

    /**
     * Looks up one resort's nearest station and then refreshes that station.
     * A resort without coordinates is marked as such and looked up no further.
     * At most [MAX_RESORTS_AT_ONCE] lookups run at once.
     */
    private suspend fun refreshResort(resortId: String, force: Boolean) {
        // Without both optional repositories, a resort refresh does nothing.
        val nearby = nearby ?: return
        val catalog = resorts ?: return
        val resort = catalog.state?.value?.resorts?.firstOrNull { it.id == resortId } ?: return
        val coordinates = resort.coordinates
        // A resort without coordinates is marked without waiting for a permit, since no lookup is
        // needed.
        if (coordinates == null) {
            lookups.update { it + (resortId to NearbyStatus.NoCoordinates) }
            return
        }
        // The permit covers both the lookup and the station refresh after it, so at most
        // MAX_RESORTS_AT_ONCE resort jobs are in flight. Station refreshes launched directly by
        // refresh() are not limited.
        resortRequests.withPermit {
            val lookup = nearby.nearby(
                point = coordinates,
                limit = 1,
                force = force,
            )
            // Every lookup result is recorded, not only Found, and it is recorded before the
            // station refresh so the tile can show it while the refresh runs.
            lookups.update { it + (resortId to NearbyStatus.Known(lookup)) }
            val nearest = (lookup as? NearbyLookup.Found)?.stations?.firstOrNull() ?: return@withPermit
            nearby.refresh(listOf(nearest.station), nearest.station.id, force)
        }
    }

    private fun resortSnapshot(
        resort: Resort,
        status: NearbyStatus?,
        sources: Sources,
    ): CompareResortSnapshot {
        // Missing coordinates override any stored status. A resort with coordinates but no lookup
        // yet shows as Loading.
        val effective = if (resort.coordinates == null) {
            NearbyStatus.NoCoordinates
        } else {
            status ?: NearbyStatus.Loading
        }
        val lookup = (effective as? NearbyStatus.Known)?.lookup
        val primary = (lookup as? NearbyLookup.Found)?.stations?.firstOrNull()
        val reading = primary?.let { nearest ->
            val saved = sources.stations.entries.mapTo(HashSet()) { it.station.id }
            val stationId = nearest.station.id
            NearbyReading(
                nearby = nearest,
                entry = nearby?.entry(stationId, sources.stations, sources.nearby),
                isSaved = stationId in saved,
                isLoading = stationId in sources.nearby.loading ||
                    (stationId in saved && sources.stations.isRefreshing),
            )
        }
        return CompareResortSnapshot(effective, reading)
    }

    /**
     * Watches for reconnection on the shared [SnowRepository] and refreshes
     * whatever is due each time.
     */
    suspend fun refreshOnReconnection() {
        // collect suspends until the caller's scope is cancelled. Each reconnection starts a
        // refresh that is not forced.
        snow.reconnected.collect { refreshIfDue() }
    }

    /** Puts a saved station into a tile. */
    fun choose(slot: Int, stationId: String, onDone: () -> Unit) =
        choose(slot, ComparePlace(PlaceType.STATION, stationId), onDone)

    fun choose(slot: Int, place: ComparePlace, onDone: () -> Unit) {
        val noun = if (place.type == PlaceType.STATION) "station" else "resort"
        write("choose a Compare $noun") {
            // Close the chooser only when the place landed on this slot or was
            // already there; every other result is explained by a message.
            if (!savedPlacesReadable()) {
                // No assigning while a shared saved list can't be read.
                message.value = SAVED_PLACES_UNREADABLE
                return@write
            }
            when (val result = compare.assign(slot, place)) {
                // The chooser closes only for these two results.
                CompareAssign.Assigned, CompareAssign.AlreadyThere -> onDone()
                is CompareAssign.InUse -> {
                    message.value =
                        "That $noun is already in Tile ${CompareSlots.slotNumber(result.slot)}."
                }
                CompareAssign.NotSaved -> {
                    message.value = "That $noun is no longer saved on your Dashboard."
                }
                CompareAssign.NoSuchSlot -> message.value = "That tile doesn't exist."
                CompareAssign.Unavailable -> message.value = UNAVAILABLE
            }
        }
    }

    /** Clears a slot, then calls [onDone]. */
    fun clear(slot: Int, onDone: () -> Unit = {}) {
        write("clear a Compare tile") {
            if (!savedPlacesReadable()) {
                // Clearing is blocked just like assigning while a shared saved
                // list can't be read.
                message.value = SAVED_PLACES_UNREADABLE
                return@write
            }
            compare.clear(slot)
            // Skipped when clear throws, so the caller stays open when storage fails.
            onDone()
        }
    }

    /** Whether both shared saved lists can be read. */
    private fun savedPlacesReadable(): Boolean =
        !snow.state.value.savedStationsUnreadable &&
            resorts?.state?.value?.unreadable != true

    /** Starts the Compare tiles over. */
    fun startFresh() {
        write("start new Compare tiles") { compare.startFresh() }
    }

    fun dismissMessage() {
        message.value = null
    }

    /**
     * Only IOException is caught, so any other failure escapes the launched coroutine.
     */
    private fun write(what: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is never turned into a save-failed
                // message.
                throw e
            } catch (e: IOException) {
                // A storage failure is logged and shown; any other failure
                // propagates.
                AppLog.e(TAG, "Could not $what", e)
                message.value = SAVE_FAILED
            }
        }
    }

    private fun DataStatus.toBadge() =
        StatusBadgeUi(
            text = DataStatusText.text(this, clock.instant()),
            isWarning = isWarning,
        )

    private companion object {
        /** Interval of the re-render tick. */
        const val MINUTE_MS = 60_000L

        /** Most resort lookups running at once. */
        const val MAX_RESORTS_AT_ONCE = 3
        const val TAG = "Compare"
        const val SAVE_FAILED =
            "Couldn't finish saving your Compare tiles. " +
                "Check them or try again when storage is available."
        /** Shown when the repository reports the tiles can't be changed. */
        const val UNAVAILABLE =
            "Your Compare tiles can't be changed right now."
        /** Shown when a shared saved list can't be read. */
        const val SAVED_PLACES_UNREADABLE =
            "Your saved places can't be read, so your Compare tiles were " +
                "kept as they were."
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
