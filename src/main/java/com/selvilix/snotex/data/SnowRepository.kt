package com.selvilix.snotex.data

import com.selvilix.snotex.data.api.HourlyDepthResult
import com.selvilix.snotex.data.api.SnowDataException
import com.selvilix.snotex.data.api.SnowDataSource
import com.selvilix.snotex.data.local.CatalogSnapshot
import com.selvilix.snotex.data.local.DocumentStore
import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.data.local.StationObservations
import com.selvilix.snotex.data.local.StationTransaction
import com.selvilix.snotex.domain.Connectivity
import com.selvilix.snotex.domain.DepthObservation
import com.selvilix.snotex.domain.LatestReadings
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.domain.answeredWith
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Holds the dashboard state: the saved stations, their cached readings and depth history, and the
 * network state. Saved-station changes and refresh results are applied under one mutex; each
 * station is fetched on its own so one failure never blocks the rest.
 */
class SnowRepository(
    private val source: SnowDataSource,
    private val saved: DocumentStore<List<Station>>,
    private val observations: DocumentStore<Map<String, StationObservations>>,
    private val catalogCache: DocumentStore<CatalogSnapshot>,
    private val clock: Clock = Clock.systemUTC(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val onStationRemoved: suspend (String) -> Unit = {},
    private val transactionManager: () -> StationTransactionManager? = { null },
) {

    private val mutableState = MutableStateFlow(DashboardState())
    val state: StateFlow<DashboardState> = mutableState.asStateFlow()

    /** The shared station catalog, backed by this repository's cache and dispatcher. */
    val stationCatalog: CatalogRepository = CatalogRepository(source, catalogCache, clock, io)

    // Signals that the network came back; one pending signal is kept, newer ones replace it.
    private val reconnections = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val reconnected: SharedFlow<Unit> = reconnections.asSharedFlow()
    private val mutex = Mutex()
    private var diskLoaded = false
    private var savedFileUnreadable = false
    private val lastFailureAt = HashMap<String, Instant>()
    private val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val hourlyInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val hourlyFailureAt = HashMap<String, Instant>()
    private val activeRefreshes = AtomicInteger(0)
    // Monotonic stamps that order overlapping requests.
    private val evidenceClock = AtomicLong(0)

    /** Loads saved stations and cached observations, then finishes any pending station transaction. */
    suspend fun load() {
        // With a transaction manager, the list stays hidden and marked unreadable until recovery
        // succeeds and clears those flags.
        mutex.withLock { loadLocked(deferDisplay = transactionManager() != null); recoverForDisplayLocked() }
    }

    /** Like [load], but reads from disk only if nothing has been loaded yet. */
    suspend fun loadIfNeeded() {
        mutex.withLock { loadIfNeededLocked(); recoverForDisplayLocked() }
    }

    // A failed recovery hides the saved list and marks it unreadable.
    private suspend fun recoverForDisplayLocked() = try {
        recoverLocked()
    } catch (exception: IOException) {
        AppLog.e(TAG, "Station transaction recovery is blocked", exception)
        // Clearing diskLoaded means the next call reads from disk again instead of showing the
        // empty list set here.
        diskLoaded = false
        mutableState.update {
            it.copy(hasLoaded = true, entries = emptyList(), savedStationsUnreadable = true)
        }
    }

    // Finishes an interrupted remove or undo recorded by the transaction manager.
    private suspend fun recoverLocked() {
        val manager = transactionManager() ?: return
        val transaction = manager.read()
        if (transaction == StationTransaction.Idle) {
            mutableState.update { it.copy(hasLoaded = true, savedStationsUnreadable = savedFileUnreadable) }
            return
        }
        loadLocked(deferDisplay = true)
        // An unreadable file loads as an empty list. Acting on it would treat every station as
        // removed, or overwrite the file on Undo.
        if (savedFileUnreadable) throw IOException("Saved stations are unreadable during recovery")
        when (transaction) {
            is StationTransaction.Remove -> {
                // If the saved list still holds the station, the removal never reached disk. The
                // station stays, and only the transaction is cleared.
                if (mutableState.value.entries.none { it.station.id == transaction.stationId }) {
                    manager.clean(transaction.stationId)
                }
            }
            is StationTransaction.Undo -> when (restoreLocked(transaction.entry)) {
                RestoreOutcome.SAVED_STATIONS_UNREADABLE ->
                    throw IOException("Saved stations are unreadable during Undo recovery")
                RestoreOutcome.ALREADY_SAVED -> manager.restore(transaction)
                RestoreOutcome.RESTORED -> manager.restore(transaction)
            }
            StationTransaction.Idle -> Unit
        }
        // Idle is written only after the pending change is fully applied. A failure above leaves
        // the transaction for the next attempt.
        manager.write(StationTransaction.Idle)
        mutableState.update { it.copy(hasLoaded = true, savedStationsUnreadable = savedFileUnreadable) }
    }

    // Caller must hold mutex.
    internal suspend fun loadIfNeededLocked() {
        if (diskLoaded) return
        loadLocked(deferDisplay = transactionManager() != null)
    }

    // Caller must hold mutex.
    private suspend fun loadLocked(deferDisplay: Boolean) {
        val stations = when (val loadedStations = withContext(io) { saved.load() }) {
            is LoadResult.Loaded -> {
                savedFileUnreadable = false
                loadedStations.value
            }
            LoadResult.Absent -> {
                savedFileUnreadable = false
                emptyList()
            }
            is LoadResult.Unreadable -> {
                // An unreadable file still yields an empty list, but the flag keeps writers from
                // saving over it.
                savedFileUnreadable = true
                emptyList()
            }
        }
        // An unreadable observation cache is treated like an absent one; readings are fetched
        // again.
        val cached = when (val loadedCache = withContext(io) { observations.load() }) {
            is LoadResult.Loaded -> loadedCache.value
            LoadResult.Absent -> emptyMap()
            is LoadResult.Unreadable -> emptyMap()
        }
        val entries = stations.map { station ->
            val cache = cached[station.id]
            StationEntry(
                station, cache?.latest, cache?.history.orEmpty(), cache?.lastFetchedAt,
                supplemental = cache?.supplemental,
                depthNotReported = cache?.depthNotReported ?: false,
                servedFromStaleCache = cache?.servedFromStaleCache ?: false,
                hourlyHistory = cache?.hourlyHistory.orEmpty(),
                hourlyFetchedAt = cache?.hourlyFetchedAt,
                hourlyServedFromStaleCache = cache?.hourlyServedFromStaleCache ?: false,
            )
        }
        diskLoaded = true
        mutableState.update {
            it.copy(
                hasLoaded = !deferDisplay,
                entries = sorted(entries),
                savedStationsUnreadable = deferDisplay || savedFileUnreadable,
            )
        }
    }

    /**
     * Keeps the network state in step with the system's connectivity and signals [reconnected]
     * when the network comes back.
     */
    fun onConnectivityChanged(connectivity: Connectivity, networkReplaced: Boolean = false) {
        var reconnected = false
        mutableState.update { state ->
            val network = state.network.withSystem(connectivity, networkReplaced)
            // The result is taken from the final run of the update lambda and emitted outside it,
            // so a retried run can't emit twice.
            reconnected = network != state.network && network.isReconnectionFrom(state.network)
            if (network != state.network) state.copy(network = network) else state
        }
        // tryEmit never suspends. With one buffer slot and DROP_OLDEST, several reconnections
        // before a collector runs collapse into one signal.
        if (reconnected) reconnections.tryEmit(Unit)
    }

    /** Adds a station (no-op if already present). */
    suspend fun add(station: Station) {
        withStationLock { addLocked(station) }
    }

    // Mutex is not reentrant, so code already holding it must call the *Locked variants rather
    // than these public methods.
    internal suspend fun <T> withStationLock(block: suspend () -> T): T = mutex.withLock {
        loadIfNeededLocked()
        try {
            // Pending transactions are resolved before any new change.
            recoverLocked()
            block()
        } catch (exception: IOException) {
            // Hide the saved list until it can be loaded again.
            if (transactionManager() != null) {
                // Clearing diskLoaded forces the next locked call to read the files again, instead
                // of trusting entries emptied here.
                diskLoaded = false
                mutableState.update {
                    it.copy(hasLoaded = true, entries = emptyList(), savedStationsUnreadable = true)
                }
            }
            throw exception
        }
    }

    internal suspend fun addLocked(station: Station) {
        loadIfNeededLocked()
        // Same guard as restoreLocked: saving now would replace the unreadable file with this station.
        if (savedFileUnreadable) throw IOException("Saved stations are unreadable")
        val current = mutableState.value.entries
        if (current.any { it.station.id == station.id }) return
        val updated = sorted(current + StationEntry(station))
        // The disk write and the state update run together even if the caller is cancelled, so the
        // shown list never differs from the saved file.
        withContext(NonCancellable) {
            withContext(io) { saved.save(updated.map { it.station }) }
            mutableState.update { it.copy(entries = updated) }
        }
    }

    /** Adds the stations that are not saved yet, in one write. */
    suspend fun addAll(stations: List<Station>): BatchAddResult = withStationLock {
        loadIfNeededLocked()
        // Same guard as restoreLocked: writing would replace an unreadable file with only the
        // additions.
        if (savedFileUnreadable) return@withStationLock BatchAddResult.SavedStationsUnreadable
        val current = mutableState.value.entries
        val existingIds = current.mapTo(HashSet()) { it.station.id }
        // HashSet.add returns false for ids already present, so duplicates within the input are
        // dropped too, keeping the first occurrence.
        val additions = stations.filter { existingIds.add(it.id) }
        if (additions.isEmpty()) return@withStationLock BatchAddResult.Added(emptyList())
        val updated = sorted(current + additions.map(::StationEntry))
        withContext(NonCancellable) {
            withContext(io) { saved.save(updated.map { it.station }) }
            mutableState.update { it.copy(entries = updated) }
        }
        BatchAddResult.Added(additions)
    }

    /** True only when the saved-stations file does not exist; an unreadable file is not absent. */
    suspend fun savedStationsFileAbsent(): Boolean = withStationLock {
        // Reads the file directly rather than state, which is empty both for an absent file and
        // for an unreadable one.
        withContext(io) { saved.load() } is LoadResult.Absent
    }

    /** Updates the saved stations with the details known to the catalog. */
    suspend fun completeFromCatalog(stations: List<Station>) {
        // This unlocked check skips work before the first load or while the list is hidden. The
        // write itself happens under the lock.
        if (!mutableState.value.hasLoaded || mutableState.value.savedStationsUnreadable) return
        try {
            withStationLock {
                val byId = stations.associateBy { it.id }
                val current = mutableState.value.entries
                val updated = sorted(
                    current.map { entry ->
                        val known = byId[entry.station.id]
                        if (known != null && known != entry.station) entry.copy(station = known) else entry
                    },
                )
                if (updated != current) {
                    withContext(NonCancellable) {
                        withContext(io) { saved.save(updated.map { it.station }) }
                        mutableState.update { it.copy(entries = updated) }
                    }
                }
            }
        } catch (exception: IOException) {
            AppLog.w(TAG, "Could not recover or store the station details", exception)
        }
    }

    /** Removes a station; returns its entry for Undo, or null if it wasn't saved. */
    suspend fun remove(stationId: String): StationEntry? =
        removeWithStatus(stationId)?.entry

    suspend fun removeWithStatus(stationId: String): StationRemovalOutcome? = withStationLock {
        removeWithStatusLocked(stationId)
    }

    internal suspend fun removeWithStatusLocked(stationId: String): StationRemovalOutcome? {
        loadIfNeededLocked()
        val current = mutableState.value.entries
        val removed = current.firstOrNull { it.station.id == stationId } ?: return null
        val manager = transactionManager()
        // The Remove transaction is recorded before any file is written. If the process stops
        // midway, recoverLocked finds it and finishes the removal on the next locked call.
        manager?.preflight()
        manager?.write(StationTransaction.Remove(stationId))
        val remaining = current.filter { it.station.id != stationId }
        var committed = true
        withContext(NonCancellable) {
            withContext(io) {
                saved.save(remaining.map { it.station })
                // Rewriting the cache drops the removed station's readings; the returned entry
                // still holds them for Undo.
                observations.save(toCache(remaining))
            }
            mutableState.update { it.copy(entries = remaining) }
            lastFailureAt.remove(stationId)
            hourlyFailureAt.remove(stationId)
            // The removal callback runs inside NonCancellable, so it fires whenever the station
            // was removed from disk.
            onStationRemoved(stationId)
            if (manager != null) {
                try {
                    manager.clean(stationId)
                    manager.write(StationTransaction.Idle)
                } catch (exception: IOException) {
                    // By this point the station is already gone from disk and state; only the
                    // transaction bookkeeping failed. The caller learns this through committed.
                    committed = false
                }
            }
        }
        return StationRemovalOutcome(removed, committed)
    }

    /** Puts a removed station back with its cached readings. */
    suspend fun restore(entry: StationEntry): RestoreOutcome = withStationLock { restoreLocked(entry) }

    internal fun stationTransactionManager(): StationTransactionManager? = transactionManager()

    internal suspend fun restoreLocked(entry: StationEntry): RestoreOutcome {
        loadIfNeededLocked()
        // With an unreadable file the in-memory list is empty, so saving now would replace the
        // file with just this entry.
        if (savedFileUnreadable) return RestoreOutcome.SAVED_STATIONS_UNREADABLE
        val current = mutableState.value.entries
        if (current.any { it.station.id == entry.station.id }) return RestoreOutcome.ALREADY_SAVED
        val updated = sorted(current + entry)
        withContext(NonCancellable) {
            withContext(io) {
                saved.save(updated.map { it.station })
                // The restored entry's readings go back into the cache along with the station.
                observations.save(toCache(updated))
            }
            mutableState.update { it.copy(entries = updated) }
        }
        return RestoreOutcome.RESTORED
    }

    /**
     * Fetches the latest readings, and the depth history for stations that report snow, for every
     * due saved station, at most [MAX_CONCURRENT_REFRESHES] at a time.
     *
     * @param force refreshes stations even when fresh or backed off.
     * @param stationId limits the refresh to one station.
     */
    suspend fun refresh(force: Boolean = false, stationId: String? = null) {
        val now = clock.instant()
        // An attempt is judged against the network generation current when it starts.
        val generation = mutableState.value.network.generation
        // Evidence order is assigned when an attempt starts, not when it settles.
        val began = evidenceClock.incrementAndGet()
        // inFlight.add runs last, so this call fetches only the stations it claimed. A concurrent
        // refresh skips them until they are released in finally.
        val due = mutex.withLock {
            mutableState.value.entries
                .filter { stationId == null || it.station.id == stationId }
                .filter { isDue(it, now, force) }
                .map { it.station }
                .filter { inFlight.add(it.id) }
        }
        if (due.isEmpty()) return
        setRefreshing(+1)
        // The finally block releases claimed stations and lowers the refreshing count even when a
        // fetch is cancelled or throws.
        val offline = try {
            val semaphore = Semaphore(MAX_CONCURRENT_REFRESHES)
            val outcomes = coroutineScope {
                // fetch turns every error except cancellation into an Outcome. One failing station
                // therefore never cancels its siblings in awaitAll.
                due.map { station -> async { semaphore.withPermit { fetch(station) } } }.awaitAll()
            }
            apply(outcomes, generation = generation, began = began)
        } finally {
            for (station in due) inFlight.remove(station.id)
            setRefreshing(-1)
        }
        if (offline) askAgainOnCurrentNetwork()
    }

    /** Requests set aside while offline are asked again once the system reports online. */
    private fun askAgainOnCurrentNetwork() {
        if (mutableState.value.network.system == Connectivity.ONLINE) reconnections.tryEmit(Unit)
    }

    /**
     * Fetches the last [HOURLY_HISTORY_HOURS] hours of depth for one saved station, unless its
     * hourly data is still fresh or a recent failure is backing it off.
     */
    suspend fun refreshHourly(stationId: String, force: Boolean = false) {
        val now = clock.instant()
        val generation = mutableState.value.network.generation
        val began = evidenceClock.incrementAndGet()
        val station = mutex.withLock {
            val entry = mutableState.value.entries.firstOrNull { it.station.id == stationId } ?: return
            // Examples: hourly data fetched 10 minutes ago is fresh (TTL 15); a failure 6 minutes
            // ago no longer backs off (5).
            val fresh = entry.hourlyFetchedAt?.let { Duration.between(it, now) < SNAPSHOT_TTL } == true
            val backedOff = hourlyFailureAt[stationId]?.let { Duration.between(it, now) < FAILURE_BACKOFF } == true
            if (!force && (fresh || backedOff)) return
            // This is checked after freshness so a skipped call claims nothing. A second caller
            // returns while the first is still fetching.
            if (!hourlyInFlight.add(stationId)) return
            entry.station
        }
        setRefreshing(+1)
        val offline = try {
            applyHourly(
                stationId,
                try {
                    Result.success(source.hourlyDepthHistory(station, HOURLY_HISTORY_HOURS))
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (exception: SnowDataException) {
                    AppLog.w(TAG, "Hourly history failed (${exception.kind})", exception)
                    Result.failure(exception)
                } catch (exception: Exception) {
                    AppLog.e(TAG, "Hourly history failed unexpectedly", exception)
                    Result.failure(exception)
                },
                generation = generation,
                began = began,
            )
        } finally {
            hourlyInFlight.remove(stationId)
            setRefreshing(-1)
        }
        if (offline) askAgainOnCurrentNetwork()
    }

    /** Loads the station catalog and updates the saved stations from it. */
    suspend fun catalog(forceRefresh: Boolean = false): CatalogResult {
        // completeFromCatalog logs storage errors itself, so the catalog result is returned even
        // when the saved list can't be updated.
        return stationCatalog.load(forceRefresh).also { completeFromCatalog(it.stations) }
    }

    // Due when there is no fresh snapshot with supplemental data and no recent failure.
    private fun isDue(entry: StationEntry, now: Instant, force: Boolean): Boolean {
        if (force) return true
        val lastFetchedAt = entry.lastFetchedAt
        val fresh = lastFetchedAt != null && entry.supplemental != null &&
            Duration.between(lastFetchedAt, now) < SNAPSHOT_TTL
        val backedOff = lastFailureAt[entry.station.id]
            ?.let { Duration.between(it, now) < FAILURE_BACKOFF } == true
        return !fresh && !backedOff
    }

    /**
     * The latest readings first; then, for stations that report depth, the last [HISTORY_DAYS]
     * days of depth. A failed history read is kept beside the successful readings.
     */
    private suspend fun fetch(station: Station): Outcome {
        val latest = try {
            source.latestReadings(station)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: SnowDataException) {
            AppLog.w(TAG, "Latest readings failed (${exception.kind})", exception)
            return Outcome.Failure(station.id, exception.toRefreshFailure())
        } catch (exception: Exception) {
            AppLog.e(TAG, "Latest readings failed unexpectedly", exception)
            return Outcome.Failure(station.id, RefreshFailure.Unexpected)
        }
        // Without a depth reading no history is requested. A null history keeps the history
        // already shown.
        if (latest.depth == null) return Outcome.Success(station.id, latest, history = null, historyFailure = null)
        var history: List<DepthObservation>? = null
        var historyFailure: RefreshFailure? = null
        try {
            history = source.depthHistory(station, HISTORY_DAYS)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: SnowDataException) {
            AppLog.w(TAG, "Depth history failed (${exception.kind})", exception)
            historyFailure = exception.toRefreshFailure()
        } catch (exception: Exception) {
            AppLog.e(TAG, "Depth history failed unexpectedly", exception)
            historyFailure = RefreshFailure.Unexpected
        }
        return Outcome.Success(station.id, latest, history, historyFailure)
    }

    // Every kind except TRANSPORT means the request reached something that answered; MALFORMED
    // means the reply couldn't be parsed.
    private fun SnowDataException.toRefreshFailure(): RefreshFailure = when (kind) {
        SnowDataException.Kind.TRANSPORT -> RefreshFailure.Network
        SnowDataException.Kind.BAD_REQUEST,
        SnowDataException.Kind.NOT_FOUND,
        SnowDataException.Kind.ROUTE_NOT_FOUND,
        SnowDataException.Kind.SERVER -> RefreshFailure.Http(statusCode)
        SnowDataException.Kind.MALFORMED -> RefreshFailure.Unreadable
    }

    /**
     * Merges fetched results into state under the mutex, then persists the cache. Re-reads the
     * current entries so additions/removals made during the network round-trip aren't clobbered.
     * Returns true when a transport failure was set aside because the network had changed.
     */
    private suspend fun apply(outcomes: List<Outcome>, generation: Int, began: Long): Boolean = mutex.withLock {
        val nowInstant = clock.instant()
        // A second stamp is taken once the mutex is held, so the network state gets both when this
        // attempt began and when it settled. Overlapping refreshes can start in one order and
        // finish in another.
        val settledClock = evidenceClock.incrementAndGet()
        val byStation = outcomes.associateBy { it.stationId }
        var entries = emptyList<StationEntry>()
        var failedStationIds = emptySet<String>()
        var succeededStationIds = emptySet<String>()
        var offline = false
        // MutableStateFlow.update can run this lambda more than once if the state changes
        // concurrently. So the counters and sets are local to each run, and only the last run's
        // results are copied to the outer variables.
        mutableState.update { state ->
            val current = state.network.isCurrent(generation)
            var answeredStations = 0
            var transportFailures = 0
            var setAside = false
            val failed = HashSet<String>()
            val succeeded = HashSet<String>()
            val updated = state.entries.map { entry ->
                when (val outcome = byStation[entry.station.id]) {
                    is Outcome.Success -> {
                        answeredStations++
                        val next = entry.answeredWith(outcome.readings, nowInstant)
                        // A failed history read takes precedence over whatever failure
                        // answeredWith leaves. Either one puts the station into backoff even
                        // though its latest readings were applied.
                        val settledHistoryFailure = outcome.historyFailure ?: next.lastRefreshFailure
                        if (settledHistoryFailure != null) failed += entry.station.id
                        else succeeded += entry.station.id
                        next.copy(
                            history = outcome.history ?: entry.history,
                            lastRefreshFailure = settledHistoryFailure,
                        )
                    }
                    is Outcome.Failure -> {
                        val failure = outcome.failure
                        // A transport failure from an attempt started on an older network
                        // generation is not counted against the current network. The caller is
                        // told to ask again instead.
                        if (failure is RefreshFailure.Network && !current) {
                            // A transport failure from an older network generation is set aside;
                            // only a station without any snapshot shows it.
                            setAside = true
                            if (entry.lastFetchedAt == null) entry.copy(lastRefreshFailure = failure) else entry
                        } else {
                            // Any non-transport failure means the server replied, so it counts as
                            // an answered station for the network state.
                            if (failure is RefreshFailure.Network) transportFailures++ else answeredStations++
                            failed += entry.station.id
                            entry.copy(lastRefreshFailure = failure)
                        }
                    }
                    // A station not part of this refresh keeps its state.
                    null -> entry
                }
            }
            entries = updated
            failedStationIds = failed
            succeededStationIds = succeeded
            offline = setAside
            var network = state.network.afterRequests(
                answeredStations > 0, transportFailures > 0, generation, began, settledClock,
            )
            if (setAside) network = network.afterSetAside()
            state.copy(entries = updated, network = network)
        }
        // The backoff map is updated only after update has returned, so a retried lambda can't
        // record a failure twice or from a discarded run.
        for (id in failedStationIds) lastFailureAt[id] = nowInstant
        for (id in succeededStationIds) lastFailureAt.remove(id)
        try {
            withContext(io) { observations.save(toCache(entries)) }
        } catch (exception: IOException) {
            AppLog.e(TAG, "Could not persist the observation cache", exception)
        }
        offline
    }

    private suspend fun applyHourly(
        stationId: String,
        outcome: Result<HourlyDepthResult>,
        generation: Int,
        began: Long,
    ): Boolean = mutex.withLock {
        val now = clock.instant()
        val settledClock = evidenceClock.incrementAndGet()
        // The station was removed while the request was in flight, so the result is dropped and
        // nothing is set aside.
        if (mutableState.value.entries.none { entry -> entry.station.id == stationId }) return@withLock false
        val exception = outcome.exceptionOrNull() as? SnowDataException
        val transportFailure = exception?.kind == SnowDataException.Kind.TRANSPORT
        val kind = exception?.kind
        // A non-transport error still proves that the network answered.
        val replied = outcome.isSuccess || (kind != null && kind != SnowDataException.Kind.TRANSPORT)
        var entries = emptyList<StationEntry>()
        var failed = false
        var succeeded = false
        var setAside = false
        mutableState.update { state ->
            val current = state.network.isCurrent(generation)
            // These flags are reset at the start of each run of the update lambda, so a retried
            // run can't keep values from an earlier one.
            failed = false
            succeeded = false
            setAside = false
            entries = state.entries.map { entry ->
                if (entry.station.id != stationId) return@map entry
                when (val result = outcome.getOrNull()) {
                    is HourlyDepthResult.Readings -> {
                        succeeded = true
                        entry.copy(
                            hourlyHistory = result.readings,
                            hourlyFetchedAt = now,
                            hourlyFailure = null,
                            hourlyRouteUnavailable = false,
                            hourlyServedFromStaleCache = result.servedFromStaleCache,
                        )
                    }
                    // A missing route is not a refresh failure, but it still counts as failed so
                    // the station backs off for FAILURE_BACKOFF.
                    HourlyDepthResult.RouteUnavailable -> {
                        failed = true
                        entry.copy(
                            hourlyFailure = null,
                            hourlyRouteUnavailable = true,
                        )
                    }
                    null -> {
                        val failure = exception?.toRefreshFailure() ?: RefreshFailure.Unexpected
                        if (transportFailure && !current) {
                            // A transport failure from an older network generation is set aside;
                            // only a station without hourly data shows it.
                            setAside = true
                            if (entry.hourlyFetchedAt == null && !entry.hourlyRouteUnavailable) {
                                entry.copy(hourlyFailure = failure)
                            } else {
                                entry
                            }
                        } else {
                            failed = true
                            entry.copy(hourlyFailure = failure)
                        }
                    }
                }
            }
            var networkAfter = state.network.afterRequests(replied, transportFailure, generation, began, settledClock)
            if (setAside) networkAfter = networkAfter.afterSetAside()
            state.copy(entries = entries, network = networkAfter)
        }
        if (failed) hourlyFailureAt[stationId] = now
        if (succeeded) hourlyFailureAt.remove(stationId)
        // Only a successful read changes a cached hourly field; failure and route flags are not
        // part of StationObservations.
        if (outcome.getOrNull() is HourlyDepthResult.Readings) {
            try {
                withContext(io) { observations.save(toCache(entries)) }
            } catch (exception: IOException) {
                AppLog.e(TAG, "Could not persist the observation cache", exception)
            }
        }
        setAside
    }

    private fun setRefreshing(delta: Int) {
        // The counter covers overlapping refreshes. Example: two start (count 2), one ends (count
        // 1), and isRefreshing stays true.
        activeRefreshes.addAndGet(delta)
        // Read inside the update, so a later change of the count can't be overwritten by an earlier one.
        mutableState.update { it.copy(isRefreshing = activeRefreshes.get() > 0) }
    }

    // Case-insensitive by name, then by id.
    private fun sorted(list: List<StationEntry>): List<StationEntry> =
        list.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it: StationEntry -> it.station.name }.thenBy { it.station.id })

    // Only entries with something fetched are cached.
    private fun toCache(entries: List<StationEntry>): Map<String, StationObservations> = entries
        .filter { it.latest != null || it.history.isNotEmpty() || it.lastFetchedAt != null || it.hourlyFetchedAt != null }
        .associate {
            it.station.id to StationObservations(
                it.latest, it.history, it.lastFetchedAt,
                it.supplemental, it.depthNotReported, it.servedFromStaleCache,
                it.hourlyHistory, it.hourlyFetchedAt, it.hourlyServedFromStaleCache,
            )
        }

    private sealed interface Outcome {
        val stationId: String

        // A null history leaves the shown history unchanged; historyFailure is set when only the
        // history read failed.
        data class Success(
            override val stationId: String,
            val readings: LatestReadings,
            val history: List<DepthObservation>?,
            val historyFailure: RefreshFailure?,
        ) : Outcome

        data class Failure(override val stationId: String, val failure: RefreshFailure) : Outcome
    }

    companion object {
        private const val TAG = "SnowRepository"
        val SNAPSHOT_TTL: Duration = Duration.ofMinutes(15)
        val FAILURE_BACKOFF: Duration = Duration.ofMinutes(5)
        val CATALOG_TTL: Duration = Duration.ofDays(30)
        const val HISTORY_DAYS = 7
        const val HOURLY_HISTORY_HOURS = 72
        internal const val MAX_CONCURRENT_REFRESHES = 6
    }
}
