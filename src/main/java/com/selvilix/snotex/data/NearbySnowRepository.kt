/*
 * Keeps snow readings for stations near a point that are not favorites, next to the favorites
 * repository `snow`, and saves them in a document store. `loadIfNeeded` seeds the state from the
 * saved cache once. `nearby` fetches the station catalog once, then picks candidates, checking on
 * demand whether each one reports depth. `refresh` fetches latest readings, and history for one
 * station, with a semaphore limiting how many run at once; `apply` then merges the results under
 * `mutex` and persists them. The plain maps `failedAt` and `historyAskedAt` are only touched under
 * `mutex`, while the concurrent collections track probes and in-flight stations outside it.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.data.api.SnowDataException
import com.selvilix.snotex.data.api.SnowDataSource
import com.selvilix.snotex.data.local.DocumentStore
import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.data.local.NearbySnowCache
import com.selvilix.snotex.data.local.StationObservations
import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.domain.DepthObservation
import com.selvilix.snotex.domain.LatestReadings
import com.selvilix.snotex.domain.NearbyStations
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
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * The clock and dispatcher are constructor parameters, so time-based checks and file I/O can be
 * replaced in tests.
 */
class NearbySnowRepository(
    private val source: SnowDataSource,
    private val snow: SnowRepository,
    private val store: DocumentStore<NearbySnowCache>,
    private val clock: Clock = Clock.systemUTC(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Holds loaded entries keyed by station id, the known depth-support answers and the set of
     * station ids being loaded; every write goes through `update`.
     */
    private val mutableState = MutableStateFlow(NearbySnowState())
    val state: StateFlow<NearbySnowState> = mutableState.asStateFlow()

    // Held across the load so a concurrent first ask can't seed the cache twice.
    private val mutex = Mutex()
    /**
     * Kept separate from `mutex` so a slow catalog download does not block `refresh` or `apply`,
     * which need `mutex`.
     */
    private val catalogMutex = Mutex()

    /**
     * Stays null until the first successful download; once set, no code here clears it.
     */
    private var catalog: List<Station>? = null
    /**
     * The last catalog failure and the time it happened, used to answer again without asking
     * during the backoff.
     */
    private var catalogFailure: Pair<RefreshFailure, Instant>? = null
    /**
     * Time of each station's last failed refresh, guarded by `mutex`.
     */
    private val failedAt = HashMap<String, Instant>()
    /**
     * Time history was last requested per station, guarded by `mutex`; it is stamped whether or
     * not the request succeeds.
     */
    private val historyAskedAt = HashMap<String, Instant>()

    // When a depth check last came back undecided, per station.
    private val uncheckedAt = ConcurrentHashMap<String, Instant>()

    // Stations whose latest readings are on the way.
    private val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // One question per station, however many lookups are asking it.
    private val checks = ConcurrentHashMap<String, CompletableDeferred<Boolean?>>()
    /**
     * Shared by reading fetches and depth probes, so both together stay within the limit.
     */
    private val requests = Semaphore(MAX_CONCURRENT_REQUESTS)

    suspend fun loadIfNeeded() {
        mutex.withLock {
            // The `return` leaves `loadIfNeeded` itself, so later calls only take the lock and
            // check the flag.
            if (mutableState.value.hasLoaded) return

            // A missing file and an unreadable file both start from an empty cache; the unreadable
            // case is not reported.
            val cache = when (val result = withContext(io) { store.load() }) {
                is LoadResult.Loaded -> result.value
                LoadResult.Absent, is LoadResult.Unreadable -> NearbySnowCache()
            }

            // A refresh may have landed while the file was being read; its answers are
            // newer than the file and must not be overwritten by it.
            val seeded = cache.stations.mapValues { (_, stored) ->
                val (station, observations) = stored
                StationEntry(
                    station = station,
                    latest = observations.latest,
                    history = observations.history,
                    lastFetchedAt = observations.lastFetchedAt,
                    supplemental = observations.supplemental,
                    depthNotReported = observations.depthNotReported,
                    servedFromStaleCache = observations.servedFromStaleCache,
                )
            }
            // On duplicate ids, the right-hand map wins in `+`. If the file holds station A from
            // an old fetch and a refresh already put a newer A into state, the state's A is kept,
            // and the same goes for `reportsDepth`.
            mutableState.update {
                NearbySnowState(
                    hasLoaded = true,
                    entries = seeded + it.entries,
                    reportsDepth = cache.reportsDepth + it.reportsDepth,
                )
            }
        }
    }

    /**
     * The stations nearest [point], and whether the selection came out short of [limit].
     */
    suspend fun nearby(
        point: Coordinates,
        limit: Int = 5,
        force: Boolean = false,
    ): NearbyLookup {
        // Both repositories are loaded first, so the cached-depth callback below sees favorites
        // and saved entries.
        loadIfNeeded()
        snow.loadIfNeeded()

        val stations = try {
            stationCatalog(force)
        } catch (failure: SnowDataException) {
            // A catalog failure is returned as a lookup result rather than thrown to the caller.
            return NearbyLookup.CatalogUnavailable(failure.toRefreshFailure())
        }

        // Indexed by id so the `hasCachedDepth` callback can look up a favorite cheaply.
        val favorites = snow.state.value.entries.associateBy { it.station.id }
        // A station counts as having cached depth if either repository holds latest readings for
        // it; `knownSupport` yields null for stations never decided.
        val selection = NearbyStations.select(
            list = NearbyStations.candidates(stations, point),
            limit = limit,
            hasCachedDepth = { favorites[it]?.latest != null || mutableState.value.entries[it]?.latest != null },
            knownSupport = { mutableState.value.reportsDepth[it] },
            check = { station ->
                // An undecided check is not repeated within the backoff unless forced.
                if (!force && inBackoff(uncheckedAt[station.id])) {
                    // Null is the undecided answer, the same one a failed probe gives.
                    null
                } else {
                    checkReportsDepth(station)
                }
            },
        )
        return NearbyLookup.Found(selection.stations, selection.isIncomplete(limit))
    }

    /**
     * Readings for [stations] and nothing else.
     *
     * [withHistoryFor] names the one station the user is looking at: only its chart
     * history is downloaded.
     */
    suspend fun refresh(
        stations: List<Station>,
        withHistoryFor: String? = null,
        force: Boolean = false,
    ) {
        loadIfNeeded()
        snow.loadIfNeeded()

        // Ids of favorites; those stations go to `snow.refresh` instead of being fetched here.
        val taken = snow.state.value.entries.mapTo(HashSet()) { it.station.id }
        // Favorites are refreshed through their own repository; asking for them here
        // too would be two requests for the same answer.
        stations.filter { it.id in taken }.forEach { snow.refresh(force, it.id) }

        val asked: List<Station>
        // Taken once, so every station in this call is judged against the same instant.
        val now = clock.instant()
        mutex.withLock {
            // `inFlight.add` runs last so only stations already found due are claimed. It returns
            // false when another `refresh` is fetching the station, and this call then skips it.
            // Doing it earlier would leave stations that are not due stuck in `inFlight`.
            asked = stations
                .filter { it.id !in taken }
                .distinctBy { it.id }
                .filter { station ->
                    isDue(station.id, now, force) ||
                        (station.id == withHistoryFor && needsHistory(station.id, now))
                }
                .filter { inFlight.add(it.id) }
        }
        // With nothing to fetch, `loading` is left untouched.
        if (asked.isEmpty()) return

        mutableState.update { it.copy(loading = it.loading + asked.map { station -> station.id }) }
        try {
            // If one child fails, `coroutineScope` cancels the rest and `apply` is skipped.
            // `fetch` turns ordinary exceptions into outcomes, so this is mainly cancellation.
            val outcomes = coroutineScope {
                asked.map { station ->
                    async {
                        // Each fetch waits for a permit, so at most `MAX_CONCURRENT_REQUESTS`
                        // requests run together, probes included.
                        requests.withPermit { fetch(station, station.id == withHistoryFor) }
                    }
                }.awaitAll()
            }
            // `awaitAll` keeps the order of `asked`, which `apply` relies on when it zips stations
            // with outcomes.
            apply(asked, outcomes)
        } finally {
            // Runs even on cancellation, so a station is never left claimed or shown as loading.
            asked.forEach { inFlight.remove(it.id) }
            mutableState.update { it.copy(loading = it.loading - asked.map { s -> s.id }.toSet()) }
        }
    }

    /** The entry to render: a favorite's own, or this session's. */
    fun entry(stationId: String, dashboard: DashboardState, nearby: NearbySnowState): StationEntry? =
        dashboard.entries.firstOrNull { it.station.id == stationId } ?: nearby.entries[stationId]

    /**
     * The station list is fetched at most once, for the whole catalog. Callers that
     * arrive together share that one flight.
     *
     * A failed list is remembered, and within the backoff the failure is reported
     * again without asking. A [force] skips that memory and always asks.
     */
    private suspend fun stationCatalog(force: Boolean): List<Station> =
        catalogMutex.withLock {
            catalog?.let { return@withLock it }
            val held = catalogFailure
            // Within the backoff, the remembered failure is rethrown with the same kind and HTTP
            // status, without a request.
            if (held != null && !force && inBackoff(held.second)) {
                throw SnowDataException(
                    held.first.toKind(),
                    "The station list failed moments ago",
                    (held.first as? RefreshFailure.Http)?.status,
                )
            }
            try {
                // A success stores the list and clears any remembered failure.
                snow.catalog().stations.also { catalog = it; catalogFailure = null }
            } catch (failure: SnowDataException) {
                // The failure is stamped with the current time, which starts its backoff.
                catalogFailure = failure.toRefreshFailure() to clock.instant()
                throw failure
            }
        }

    /**
     * An entry is fresh only if it has a fetch time, has supplemental data and is younger than
     * `SNAPSHOT_TTL`. Fetched a moment ago but without supplemental data, it is still due unless
     * it failed within the backoff. `force` skips both checks.
     */
    private fun isDue(stationId: String, now: Instant, force: Boolean): Boolean {
        if (force) return true
        val entry = mutableState.value.entries[stationId]
        val lastFetchedAt = entry?.lastFetchedAt
        val fresh = lastFetchedAt != null && entry.supplemental != null &&
            age(lastFetchedAt, now) < SnowRepository.SNAPSHOT_TTL
        // A failed station waits out the backoff before it is asked again.
        val failed = failedAt[stationId]
        return !fresh && (failed == null || age(failed, now) >= SnowRepository.FAILURE_BACKOFF)
    }

    /**
     * A null time means no failure is on record, so the answer is false.
     */
    private fun inBackoff(at: Instant?): Boolean =
        at != null && age(at, clock.instant()) < SnowRepository.FAILURE_BACKOFF

    /** A station whose history came back empty may simply have had nothing to say so far. */
    private fun needsHistory(stationId: String, now: Instant): Boolean {
        // Only a station with latest readings and no history qualifies. If history was never asked
        // for, it is needed now; otherwise it is needed again once `SNAPSHOT_TTL` has passed.
        val entry = mutableState.value.entries[stationId] ?: return false
        if (entry.latest == null || entry.history.isNotEmpty()) return false
        return historyAskedAt[stationId]?.let { age(it, now) >= SnowRepository.SNAPSHOT_TTL } ?: true
    }

    /**
     * Only cancellation escapes. A failure of the latest readings becomes `Failed`, and a history
     * failure keeps the readings and records the failure beside them.
     */
    private suspend fun fetch(station: Station, history: Boolean): Outcome {
        val latest = try {
            source.latestReadings(station)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: SnowDataException) {
            AppLog.w(TAG, "Nearby station readings failed (${failure.kind})", failure)
            return Outcome.Failed(failure.toRefreshFailure())
        } catch (unexpected: Exception) {
            AppLog.e(TAG, "Nearby station readings failed unexpectedly", unexpected)
            return Outcome.Failed(RefreshFailure.Unexpected)
        }
        // History is fetched only when asked for and when the latest readings include a depth.
        if (!history || latest.depth == null) return Outcome.Answered(latest, null, null)

        // Stamped before the download so a failed or empty answer still waits out the TTL; the
        // lock is taken because the map is a plain `HashMap` read under the same lock.
        mutex.withLock { historyAskedAt[station.id] = clock.instant() }
        return try {
            Outcome.Answered(latest, source.depthHistory(station, SnowRepository.HISTORY_DAYS), null)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: SnowDataException) {
            Outcome.Answered(latest, null, failure.toRefreshFailure())
        } catch (unexpected: Exception) {
            AppLog.e(TAG, "Nearby station history failed unexpectedly", unexpected)
            Outcome.Answered(latest, null, RefreshFailure.Unexpected)
        }
    }

    /**
     * Works on a copy of the entries map and publishes it in one `update`, then persists while
     * still holding `mutex`.
     */
    private suspend fun apply(stations: List<Station>, outcomes: List<Outcome>) = mutex.withLock {
        val now = clock.instant()
        val updated = HashMap(mutableState.value.entries)
        stations.zip(outcomes).forEach { (station, outcome) ->
            val previous = updated[station.id] ?: StationEntry(station)
            updated[station.id] = when (outcome) {
                is Outcome.Answered -> {
                    // The stored station is replaced with the one just asked about before the
                    // readings are merged in.
                    val answered = previous.copy(station = station)
                        .answeredWith(outcome.readings, now)
                    // A history failure takes precedence over the readings' own failure. Either
                    // one restarts the station's backoff, and a clean answer clears it.
                    val failure = outcome.historyFailure ?: answered.lastRefreshFailure
                    if (failure != null) failedAt[station.id] = now else failedAt.remove(station.id)
                    answered.copy(
                        history = outcome.history ?: previous.history,
                        lastRefreshFailure = failure,
                    )
                }
                is Outcome.Failed -> {
                    failedAt[station.id] = now
                    // Previous readings stay on screen; only the failure is recorded.
                    previous.copy(lastRefreshFailure = outcome.failure)
                }
            }
        }
        mutableState.update { it.copy(entries = updated) }
        persistLocked()
    }

    /**
     * Asks once whether [station] reports snow depth. A definite answer is kept in the
     * saved cache; an undecided one is noted in [uncheckedAt] instead.
     */
    private suspend fun checkReportsDepth(station: Station): Boolean? {
        // Join rather than ask: concurrent askers share one download.
        val claim = CompletableDeferred<Boolean?>()
        // `putIfAbsent` returns the existing claim if another caller got there first, and this
        // caller waits for that answer instead of asking again.
        checks.putIfAbsent(station.id, claim)?.let { return it.await() }

        try {
            val answered = askReportsDepth(station)
            // An undecided answer only starts this station's backoff. A definite one clears it and
            // is added to `reportsDepth` and saved, under `mutex` because `persistLocked` expects
            // it.
            if (answered == null) uncheckedAt[station.id] = clock.instant()
            else {
                uncheckedAt.remove(station.id)
                mutex.withLock {
                    mutableState.update { it.copy(reportsDepth = it.reportsDepth + (station.id to answered)) }
                    persistLocked()
                }
            }
            // The finally block's `complete(null)` has no effect after this. `remove(key, value)`
            // drops only this claim, never a newer one.
            claim.complete(answered)
            return answered
        } finally {
            // A cancelled probe must not leave its waiters blocked forever.
            claim.complete(null)
            checks.remove(station.id, claim)
        }
    }

    /**
     * Returns true for non-empty history and false only for NOT_FOUND. Empty history or any other
     * failure gives null (undecided).
     */
    private suspend fun askReportsDepth(station: Station): Boolean? {
        val history = try {
            requests.withPermit {
                source.depthHistory(station, SnowRepository.HISTORY_DAYS)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: SnowDataException) {
            // Only the service saying so makes "no".
            return if (failure.kind == SnowDataException.Kind.NOT_FOUND) false else null
        } catch (unexpected: Exception) {
            AppLog.e(TAG, "A snow-depth check failed unexpectedly", unexpected)
            return null
        }

        return if (history.isNotEmpty()) true else null
    }

    /**
     * A time after `now`, for example when the clock moves back, counts as zero age, so such a
     * station stays fresh or in backoff.
     */
    private fun age(since: Instant, now: Instant): Duration {
        val age = Duration.between(since, now)
        return if (age.isNegative) Duration.ZERO else age
    }

    /**
     * What one station's fetch produced; `Answered` can carry history, a history failure, or
     * neither.
     */
    private sealed interface Outcome {
        data class Answered(
            val readings: LatestReadings,
            val history: List<DepthObservation>?,
            val historyFailure: RefreshFailure?,
        ) : Outcome

        data class Failed(val failure: RefreshFailure) : Outcome
    }

    /**
     * Called with `mutex` held. It keeps at most `MAX_SAVED_STATIONS` entries that have a fetch
     * time, newest first, and drops entries never fetched; `reportsDepth` is saved in full. Only
     * `IOException` is caught.
     */
    private suspend fun persistLocked() {
        val current = mutableState.value
        val kept = current.entries.values
            .filter { it.lastFetchedAt != null }
            .sortedByDescending { it.lastFetchedAt }
            .take(MAX_SAVED_STATIONS)
        try {
            withContext(io) {
                store.save(
                    NearbySnowCache(
                        stations = kept.associate {
                            it.station.id to (
                                it.station to StationObservations(
                                    latest = it.latest,
                                    history = it.history,
                                    lastFetchedAt = it.lastFetchedAt,
                                    supplemental = it.supplemental,
                                    depthNotReported = it.depthNotReported,
                                    servedFromStaleCache = it.servedFromStaleCache,
                                )
                                )
                        },
                        reportsDepth = current.reportsDepth,
                    ),
                )
            }
        } catch (failure: IOException) {
            // Losing the cache costs a re-fetch next launch, not the data on screen.
            AppLog.e(TAG, "Could not save the nearby-station cache", failure)
        }
    }

    /**
     * `MAX_SAVED_STATIONS` caps the saved cache and `MAX_CONCURRENT_REQUESTS` sizes the `requests`
     * semaphore.
     */
    companion object {
        private const val TAG = "NearbySnow"

        // Most stations kept in the saved cache.
        const val MAX_SAVED_STATIONS = 100

        // Station requests allowed to run at once.
        const val MAX_CONCURRENT_REQUESTS = 4
    }
}
