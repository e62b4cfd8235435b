/*
 * Loads the station catalog from a remote source, caches it in a document store and publishes the
 * combined status through a StateFlow. Concurrent callers of load share one refresh task (a
 * "flight"), which counts its waiters and is cancelled when the last one leaves before it
 * finishes. Each refresh gets an increasing operation id, and state updates or cache writes from a
 * refresh apply only while that id is still current. Cache reads and writes are serialized by the
 * disk mutex, and the cache is read from disk at most once, before the first freshness check.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.data.api.SnowDataException
import com.selvilix.snotex.data.api.SnowDataSource
import com.selvilix.snotex.data.local.CatalogSnapshot
import com.selvilix.snotex.data.local.DocumentStore
import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Coordinates the station catalog—data source, cache, and refresh policy.
  Callers may disappear while a shared refresh finishes and stored data is updated;
  only a live caller can fetch new data. */
class CatalogRepository(
    private val source: SnowDataSource,
    private val cache: DocumentStore<CatalogSnapshot>,
    private val clock: Clock,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + io),
) {
    /**
     * Single source of truth for snapshot, origin, failure and loading flags; every update goes
     * through update so concurrent coroutines do not lose each other's changes.
     */
    private val _state = MutableStateFlow(SharedCatalogState())
    val state: StateFlow<SharedCatalogState> = _state.asStateFlow()

    // Serializes cache reads and writes; network work is outside this lock.
    private val disk = Mutex()
    /**
     * Guards the active flight and the id counter, so joining, starting and leaving a flight are
     * atomic with respect to each other.
     */
    private val flights = Mutex()
    private var active: Flight? = null // guarded by `flights`
    private var sequence = 0L // guarded by `flights`

    /**
     * A running refresh and the number of load calls currently awaiting it; starts at 1 for the
     * caller that created it.
     */
    private class Flight(
        val task: Deferred<Result<CatalogResult>>,
        var waiters: Int = 1,
    )

    /** Fresh cached data may be returned immediately. An explicit request waits for one shared refresh. */
    suspend fun load(forceRefresh: Boolean = false): CatalogResult {
        /**
         * Runs before the freshness check so a snapshot stored on disk can satisfy the request
         * without a network call.
         */
        readCacheIfNeeded()
        val joined =
            flights.withLock {
                // Joins the current flight only if its task is still running; a finished or
                // cancelled task causes a new one to be started.
                active?.takeIf { !it.task.isCompleted && !it.task.isCancelled }?.also { it.waiters++ }
                    ?: run {
                        // The return leaves withLock, releasing the mutex, and skips the finally
                        // block below because it exits before the try.
                        if (!forceRefresh && _state.value.isFresh(clock.instant())) {
                            val value = _state.value
                            return CatalogResult(requireNotNull(value.snapshot).stations, CatalogOrigin.CACHE)
                        }
                        // Starts a new shared refresh while `flights` is held.
                        val snapshotAtStart = _state.value
                        // The id marks which refresh owns the state; a newer id makes every later
                        // update from an older refresh a no-op.
                        val id = ++sequence
                        _state.update { it.copy(isLoading = true, operation = id) }
                        val task =
                            scope.async(start = CoroutineStart.LAZY) {
                                // Wrapping failures in a Result gives every waiter the same
                                // outcome; cancellation is rethrown so the task itself ends
                                // cancelled.
                                try {
                                    Result.success(download(id, snapshotAtStart))
                                } catch (cause: CancellationException) {
                                    throw cause
                                } catch (failure: Exception) {
                                    Result.failure(failure)
                                }
                            }
                        val flight = Flight(task)
                        active = flight
                        task.invokeOnCompletion {
                            // Clears `isLoading` only if no newer operation has taken over the
                            // state.
                            _state.update { if (it.operation == id) it.copy(isLoading = false) else it }
                        }
                        task.start()
                        flight
                    }
        }
        try {
            return joined.task.await().getOrThrow()
        } catch (cause: CancellationException) {
            throw cause
        } catch (transport: Exception) {
            // Fall back to the cached catalog unless a refresh was forced.
            val snapshot = _state.value.snapshot
            // For example, with a cached snapshot and forceRefresh false, a network error returns
            // the cached stations marked STALE_CACHE; forced or cacheless calls see the error.
            if (forceRefresh || snapshot == null) throw transport
            return CatalogResult(snapshot.stations, CatalogOrigin.STALE_CACHE)
        } finally {
            // NonCancellable makes sure a cancelled caller still gives up its place, otherwise
            // waiters would never reach zero.
            withContext(NonCancellable) {
                flights.withLock {
                    joined.waiters--
                    if (joined.waiters == 0 && active === joined) {
                        if (!joined.task.isCompleted) joined.task.cancel()
                        active = null
                    }
                }
            }
        }
    }

    private suspend fun download(
        id: Long,
        previous: SharedCatalogState,
    ): CatalogResult {
        try {
            AppLog.d("Catalog", "Requesting station catalog")
            val stations = source.stations()
            AppLog.d("Catalog", "Station catalog request completed (${stations.size} records)")
            // Stops here if the task was cancelled during the request, so nothing is written for a
            // flight no caller is waiting for.
            currentCoroutineContext().ensureActive()
            val snapshot = CatalogSnapshot(clock.instant(), stations)
            // Once saving starts it runs to completion, keeping the stored document and the
            // published state in step.
            withContext(NonCancellable) {
                // Earlier attempts must finish before a newer one can replace the document.
                disk.withLock {
                    // Checked under the disk lock, so an older refresh that finishes after a newer
                    // one started never overwrites its document.
                    if (_state.value.operation != id) return@withContext
                    val storeFailed =
                        try {
                            withContext(io) { cache.save(snapshot) }
                            false
                        } catch (i: IOException) {
                            AppLog.w("Catalog", "Could not store the station catalog cache (${i::class.simpleName})")
                            true
                        }
                    _state.update {
                        if (it.operation == id) {
                            it.copy(
                                snapshot = snapshot,
                                origin = CatalogOrigin.NETWORK,
                                failure = null,
                                cacheWriteFailed = storeFailed,
                            )
                        } else {
                            it
                        }
                    }
                }
            }
            return CatalogResult(stations, CatalogOrigin.NETWORK)
        } catch (cause: CancellationException) {
            // Restores the state captured at start but keeps this id and `isLoading`. The
            // completion handler then clears `isLoading` only if no newer operation replaced it.
            _state.update { if (it.operation == id) previous.copy(isLoading = true, operation = id) else it }
            throw cause
        } catch (transport: Exception) {
            val failure =
                when (transport) {
                    is SnowDataException ->
                        when (transport.kind) {
                            SnowDataException.Kind.TRANSPORT -> RefreshFailure.Network
                            SnowDataException.Kind.MALFORMED -> RefreshFailure.Unreadable
                            else -> RefreshFailure.Http(transport.statusCode)
                        }
                    else -> RefreshFailure.Unexpected
                }
            _state.update {
                if (it.operation == id) {
                    it.copy(
                        origin = if (it.snapshot == null) null else CatalogOrigin.STALE_CACHE,
                        failure = failure,
                    )
                } else {
                    it
                }
            }
            AppLog.w("Catalog", "Station catalog request failed ($failure)")
            throw transport
        }
    }

    /**
     * Reads the disk cache once per repository; the cacheRead flag is checked under the disk lock
     * so concurrent callers do not load it twice.
     */
    suspend fun readCacheIfNeeded() {
        disk.withLock {
            if (_state.value.cacheRead) return
            val cached =
                when (val loaded = withContext(io) { cache.load() }) {
                    is LoadResult.Loaded -> loaded.value
                    // An unreadable document is treated like a missing one, so a damaged cache
                    // leads to a network fetch rather than an error.
                    LoadResult.Absent, is LoadResult.Unreadable -> null
                }
            _state.update { it.copy(cacheRead = true, snapshot = cached, origin = cached?.let { CatalogOrigin.CACHE }) }
        }
    }
}
