package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.DocumentStore
import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.data.local.SavedForecasts
import com.selvilix.snotex.data.weather.NwsClient
import com.selvilix.snotex.data.weather.NwsException
import com.selvilix.snotex.data.weather.NwsPoint
import com.selvilix.snotex.data.weather.OkHttpNwsClient
import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.domain.NwsSevenDayGrouping
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the derived forecast data: cached hourly and seven-day forecasts per location.
 */
class ForecastRepository(
    private val client: NwsClient,
    private val store: DocumentStore<SavedForecasts>,
    private val clock: Clock,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val mutableState = MutableStateFlow(ForecastState())

    /** Loaded forecasts and loading flags. Reads here never block on I/O. */
    val state: StateFlow<ForecastState> = mutableState.asStateFlow()

    /**
     * Guards the state updates that must be atomic, the grid-point maps and the failure maps.
     */
    private val mutex = Mutex()

    /** Last successful grid-point resolution per coordinate key. */
    private val points: HashMap<String, Pair<NwsPoint, Instant>> = HashMap()

    /**
     * Serializes `/points` requests for one coordinate. This intentionally is not [mutex], so the
     * network call does not block other coordinates.
     */
    private val pointLocks: ConcurrentHashMap<String, Mutex> = ConcurrentHashMap()

    /** Last failed `/points` lookup per coordinate key. */
    private val pointFailures: HashMap<String, NwsException> = HashMap()

    /** Count of completed `/points` calls per coordinate key; consumed to decide whether waiting was useful. */
    private val pointLookups: HashMap<String, Int> = HashMap()

    /** When each location last failed to refresh. Starts empty: failure backoff is not persisted. */
    private val failedAt: HashMap<String, Instant> = HashMap()

    /** Concurrent callers for the same coordinate share one fetch. */
    private val inFlight: ConcurrentHashMap<String, CompletableDeferred<Boolean>> = ConcurrentHashMap()

    /** When each location last failed the seven-day forecast. Starts empty: failure backoff is not persisted. */
    private val sevenDayFailedAt: HashMap<String, Instant> = HashMap()

    /** Reentrancy guard lifetime is owned by one [refreshSevenDay] call and always released in `finally`. */
    private val sevenDayInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Loads both cached forecast kinds once before callers merge fresher in-memory results. */
    suspend fun loadIfNeeded() {
        mutex.withLock {
            // Checking under the mutex means concurrent callers load the cache only once.
            if (mutableState.value.hasLoaded) {
                return
            }
            // Reading runs while the mutex is held, so every other locked step waits for the first
            // load.
            val saved = when (val result = withContext(io) { store.load() }) {
                is LoadResult.Loaded -> result.value
                LoadResult.Absent -> SavedForecasts()
                // An unreadable cache is treated as absent.
                is LoadResult.Unreadable -> SavedForecasts()
            }
            val loaded = saved.hourly.keys + saved.sevenDay.keys
            val fromDisk = loaded.associateWith {
                ForecastEntry(
                    document = saved.hourly[it],
                    sevenDay = saved.sevenDay[it],
                )
            }
            mutableState.update {
                // Entries already published in-session are fresher than the cache.
                ForecastState(hasLoaded = true, entries = fromDisk + it.entries)
            }
        }
    }

    /**
     * Fetches one location's hourly forecast unless it is fresh, fails softly and persists only
     * after successful network I/O.
     */
    suspend fun refresh(point: Coordinates, force: Boolean = false) {
        loadIfNeeded()
        val key = key(point)
        val now = clock.instant()

        // Dueness and claiming the in-flight slot are one atomic decision, so two refreshes
        // cannot both read "not in flight" and start the same fetch.
        val claim = mutex.withLock {
            val existing = inFlight[key]
            when {
                existing != null -> Pair(existing, false)
                !isDue(key, now, force) -> Pair(null, false)
                else -> {
                    val gate = CompletableDeferred<Boolean>()
                    inFlight[key] = gate
                    Pair(gate, true)
                }
            }
        }
        val gate = claim.first ?: return
        if (!claim.second) {
            // The fetch this caller waited for was given up; try again from here.
            if (!gate.await()) {
                // Retrying is recursive. The retry re-checks dueness and may claim the slot
                // itself.
                refresh(point, force)
            }
            return
        }

        setLoading(key, true)
        var cancelled = false
        try {
            val resolved = pointFor(key, point, force, now)
            val document = client.hourlyForecast(resolved)

            mutex.withLock {
                // A document with no period covering the current instant still replaces the entry,
                // but it is recorded as a failure time. Backoff then applies, because isDue keeps
                // returning true for such a document.
                if (document.periods.any { it.covers(clock.instant()) }) {
                    failedAt.remove(key)
                } else {
                    failedAt[key] = clock.instant()
                }
                mutableState.update {
                    val current = it.entries[key] ?: ForecastEntry()
                    it.copy(entries = it.entries + (key to current.copy(
                        document = document,
                        lastFailure = null,
                    )))
                }
                persistLocked()
            }
        } catch (e: CancellationException) {
            // Recording cancellation decides what waiters receive in the finally block.
            cancelled = true
            throw e
        } catch (e: Exception) {
            // Anything other than NwsException is reported as Unexpected.
            val failure = (e as? NwsException)?.failure ?: RefreshFailure.Unexpected
            if (e is NwsException) {
                AppLog.w(TAG, "Forecast refresh failed ($failure)", e)
            } else {
                AppLog.e(TAG, "Forecast refresh failed unexpectedly", e)
            }
            mutex.withLock {
                failedAt[key] = clock.instant()
                mutableState.update {
                    val current = it.entries[key] ?: ForecastEntry()
                    it.copy(entries = it.entries + (key to current.copy(lastFailure = failure)))
                }
            }
        } finally {
            setLoading(key, false)
            // Remove the mapping before completing the gate, and only while it is still this gate.
            // A waiter that retries on false then finds no entry and can claim a new fetch instead
            // of awaiting this finished gate again.
            inFlight.remove(key, gate)
            // Waiters see false only when this owner was cancelled, and then refresh on their own.
            gate.complete(!cancelled && coroutineContext.isActive)
        }
    }

    private fun isDue(key: String, now: Instant, force: Boolean): Boolean {
        if (force) {
            return true
        }
        val current = mutableState.value.entries[key]
        val document = current?.document
        // Fresh means fetched under CACHE_TTL ago, covering now, and with no recorded failure. A
        // recorded failure makes the entry due again, subject to backoff.
        if (document != null && age(document.fetchedAt, now) < CACHE_TTL &&
            document.periods.any { it.covers(now) } &&
            current?.lastFailure == null) {
            return false
        }
        val failedAt = failedAt[key]
        // For example, a failure at 10:00 allows a retry from 10:05 onward.
        return failedAt == null || age(failedAt, now) >= FAILURE_BACKOFF
    }

    private suspend fun pointFor(
        key: String,
        point: Coordinates,
        force: Boolean,
        now: Instant,
    ): NwsPoint {
        val pointLock = pointLocks.computeIfAbsent(key) { Mutex() }
        // Lookups counted past this snapshot finished while this caller waited for the lock.
        val firstAvailableSnapshot = mutex.withLock { pointLookups[key] ?: 0 }
        pointLock.withLock {
            val (completedWhileWaiting, finishedFailure, finishedPoint) = mutex.withLock {
                Triple(
                    (pointLookups[key] ?: 0) > firstAvailableSnapshot,
                    pointFailures[key],
                    points[key],
                )
            }
            val reusable = finishedPoint
                ?.takeIf { age(it.second, now) < CACHE_TTL }
                ?.first
            // A non-forced caller reuses any grid point younger than CACHE_TTL. A forced caller
            // reuses one only when it was fetched while that caller waited.
            if (reusable != null && (!force || completedWhileWaiting)) {
                return reusable
            }
            // A stored failure is rethrown only when it came from a lookup that finished during
            // the wait. An older failure is retried.
            if (completedWhileWaiting && finishedFailure != null) {
                throw finishedFailure
            }

            try {
                val fetched = client.point(point)
                mutex.withLock {
                    // The stored time is the caller's start instant, not when the response
                    // arrived.
                    points[key] = fetched to now
                    pointFailures.remove(key)
                    pointLookups[key] = (pointLookups[key] ?: 0) + 1
                }
                return fetched
            } catch (e: NwsException) {
                mutex.withLock {
                    pointFailures[key] = e
                    pointLookups[key] = (pointLookups[key] ?: 0) + 1
                }
                throw e
            }
        }
    }

    /**
     * Fetches the extended seven-day forecast for one saved location, independently of the
     * hourly forecast: its own freshness, its own failure, its own in-flight guard.
     */
    suspend fun refreshSevenDay(point: Coordinates, force: Boolean = false) {
        loadIfNeeded()
        val key = key(point)
        val now = clock.instant()

        val claimed = mutex.withLock {
            // The slot is added only when the forecast is due. add returns false when the key is
            // already in flight, so only one call proceeds.
            isSevenDayDue(key, now, force) && sevenDayInFlight.add(key)
        }
        if (!claimed) {
            return
        }

        setSevenDayLoading(key, true)
        try {
            // The grid point is never forced here, so a forced seven-day refresh reuses a point
            // younger than CACHE_TTL.
            val resolved = pointFor(key, point, false, now)
            val document = client.sevenDayForecast(resolved)
            // A document whose periods have all ended is rejected as Unreadable. It takes the
            // failure path and starts backoff without replacing the stored forecast.
            if (NwsSevenDayGrouping.remaining(document.periods, clock.instant()).isEmpty()) {
                throw NwsException(
                    RefreshFailure.Unreadable,
                    "The seven-day forecast has no period that has not ended",
                )
            }

            mutex.withLock {
                sevenDayFailedAt.remove(key)
                mutableState.update {
                    val current = it.entries[key] ?: ForecastEntry()
                    it.copy(entries = it.entries + (key to current.copy(
                        sevenDay = document,
                        sevenDayFailure = null,
                        sevenDayNotCovered = false,
                    )))
                }
                persistLocked()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val failure = (e as? NwsException)?.failure ?: RefreshFailure.Unexpected
            if (e is NwsException) {
                AppLog.w(TAG, "Seven-day forecast refresh failed ($failure)", e)
            } else {
                AppLog.e(TAG, "Seven-day forecast refresh failed unexpectedly", e)
            }
            mutex.withLock {
                sevenDayFailedAt[key] = clock.instant()
                mutableState.update {
                    val current = it.entries[key] ?: ForecastEntry()
                    // Whether the location is marked not covered comes only from the NwsException.
                    // Any other error clears the mark.
                    val notCovered = (e as? NwsException)?.invalidPoint == true
                    it.copy(entries = it.entries + (key to current.copy(
                        sevenDayFailure = failure,
                        sevenDayNotCovered = notCovered,
                    )))
                }
            }
        } finally {
            // Releasing the slot in finally lets a later call claim it even after a failure or
            // cancellation.
            sevenDayInFlight.remove(key)
            setSevenDayLoading(key, false)
        }
    }

    private fun isSevenDayDue(key: String, now: Instant, force: Boolean): Boolean {
        if (force) {
            return true
        }
        val current = mutableState.value.entries[key]
        val seven = current?.sevenDay
        if (seven != null && age(seven.fetchedAt, now) < CACHE_TTL &&
            NwsSevenDayGrouping.remaining(seven.periods, now).isNotEmpty() &&
            current?.sevenDayFailure == null) {
            return false
        }
        val failedAt = sevenDayFailedAt[key]
        return failedAt == null || age(failedAt, now) >= FAILURE_BACKOFF
    }

    private fun setSevenDayLoading(key: String, loading: Boolean) {
        mutableState.update {
            val current = it.entries[key] ?: ForecastEntry()
            it.copy(entries = it.entries + (key to current.copy(isLoadingSevenDay = loading)))
        }
    }

    /**
     * Saves the forecasts that still have a period ending within [RETAIN_AFTER_LAST_HOUR],
     * at most [MAX_SAVED] of each kind.
     */
    private suspend fun persistLocked() {
        // With now at 12:00 on one day, the cutoff is 12:00 the day before. A document whose last
        // period ended before that is not saved.
        val cutoff = clock.instant().minus(RETAIN_AFTER_LAST_HOUR)
        val entries = mutableState.value.entries
        // The 40 most recently fetched documents are kept and older ones are dropped.
        val hourly = entries.mapNotNull { (key, entry) -> entry.document?.let { key to it } }
            .filter { (_, document) -> document.periods.any { !it.end.isBefore(cutoff) } }
            .sortedByDescending { it.second.fetchedAt }
            .take(MAX_SAVED)
            .toMap()
        val sevenDay = entries.mapNotNull { (key, entry) -> entry.sevenDay?.let { key to it } }
            .filter { (_, document) -> document.periods.any { !it.end.isBefore(cutoff) } }
            .sortedByDescending { it.second.fetchedAt }
            .take(MAX_SAVED)
            .toMap()
        // Only IOException is absorbed. Any other exception reaches the caller's failure handling.
        try {
            withContext(io) {
                store.save(SavedForecasts(hourly = hourly, sevenDay = sevenDay))
            }
        } catch (e: IOException) {
            // The in-memory value already serves this session.
            AppLog.e(TAG, "Could not save the forecast cache", e)
        }
    }

    private fun setLoading(key: String, loading: Boolean) {
        mutableState.update {
            val current = it.entries[key] ?: ForecastEntry()
            it.copy(entries = it.entries + (key to current.copy(isLoading = loading)))
        }
    }

    /** Clamped age: a timestamp in the future counts as zero. */
    private fun age(since: Instant, now: Instant): Duration =
        Duration.between(since, now).let { if (it.isNegative) Duration.ZERO else it }

    companion object {
        private const val TAG = "Forecasts"

        val CACHE_TTL: Duration = Duration.ofMinutes(15)

        /** After a failed refresh a location is not tried again for this long. */
        val FAILURE_BACKOFF: Duration = Duration.ofMinutes(5)

        /** Forecasts are kept this long after the last period they describe has ended. */
        val RETAIN_AFTER_LAST_HOUR: Duration = Duration.ofDays(1)

        /** Most forecasts of each kind kept in the saved cache. */
        const val MAX_SAVED = 40

        /**
         * Keys come from the request path, so the same coordinates always map to the same entry.
         */
        fun key(point: Coordinates): String = OkHttpNwsClient.pointPath(point)
    }
}
