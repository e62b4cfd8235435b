package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.DocumentStore
import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.util.AppLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The source of truth for saved **resorts**, as its state, and for
 * saving one locally.
 *
 * Everything except reading the state is a `suspend fun`, so disk access
 * runs on [io]. Reads are served from an in-memory cache that's
 * written through to the store; [state] is a `StateFlow` that updates
 * automatically on every write.
 */
class ResortsRepository(
    private val store: DocumentStore<List<Resort>>,
    /**
     * The bundled resort catalog to enrich saved resorts from. Injected (not
     * read from the assets here) so the caller decides where the catalog comes
     * from.
     */
    private val catalog: List<Resort>,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /**
     * Removes a resort everywhere it is referenced — e.g. drops it from its
     * saved groups. Runs after the resort itself is gone, so
     * nothing can still point at it. A suspend hook rather than a direct
     * reference to the groups repository.
     * Defaults to a no-op.
     */
    private val onResortRemoved: suspend (String) -> Unit = {},
) {
    private val mutableState = MutableStateFlow(ResortsState())

    /** The current resorts state, emitting on every change. */
    val state: StateFlow<ResortsState> = mutableState.asStateFlow()

    /**
     * Serializes every operation so a write (`stored + resort`) can
     * never be based on a stale copy of the data — which could otherwise
     * silently drop a resort when two writes run at once.
     */
    private val mutex = Mutex()

    /**
     * Every stored resort in file order (catalog entries included) — what a
     * save writes back, unchanged.
     */
    private var stored: List<Resort> = emptyList()

    /**
     * The bundled catalog indexed by id, built on first use. Stored resorts are
     * enriched against it non-destructively (see [enriched]) so each read only
     * pays a map lookup rather than a scan of the whole catalog.
     */
    private val catalogById: Map<String, Resort> by lazy { catalog.associateBy { it.id } }

    /**
     * Loads resorts from disk into the state. Call once at
     * startup; surfaces whether an existing file was unreadable so the UI can
     * warn the user instead of silently starting empty.
     */
    suspend fun load() {
        // Unlike loadIfNeeded, this always re-reads and replaces whatever was loaded before.
        mutex.withLock { readFromDisk() }
    }

    /**
     * Loads from disk only if nothing has been loaded yet — a cheap, idempotent
     * warm-up a screen calls so it isn't empty before a resort is added.
     */
    suspend fun loadIfNeeded() {
        mutex.withLock {
            // The flag is checked inside the lock, so concurrent warm-ups read the file only once.
            if (!mutableState.value.hasLoaded) readFromDisk()
        }
    }

    /** Re-reads the store and publishes the resulting state. Caller holds the mutex. */
    private suspend fun readFromDisk() {
        when (val result = withContext(io) { store.load() }) {
            is LoadResult.Loaded -> publish(result.value)
            // A missing file is a normal first run: an empty, loaded, writable state.
            LoadResult.Absent -> publish(emptyList())
            is LoadResult.Unreadable -> {
                // Clearing the list and setting unreadable makes add and remove refuse to write
                // until startFresh clears the flag.
                stored = emptyList()
                mutableState.value = ResortsState(hasLoaded = true, unreadable = true)
            }
        }
    }

    /**
     * Adds [resort] and saves. Loads the file first if nothing has been loaded
     * yet, and returns [ResortAdd.AlreadySaved] if that id is already
     * present rather than duplicating it.
     */
    suspend fun add(resort: Resort): ResortAdd = mutex.withLock {
        if (!mutableState.value.hasLoaded) readFromDisk()
        // Never overwrite an unread file with a save built from an empty list.
        if (mutableState.value.unreadable) return@withLock ResortAdd.Unavailable

        // Duplicates are checked against the stored list by id alone, so a differing resort with
        // an existing id is not saved.
        if (stored.any { it.id == resort.id }) {
            ResortAdd.AlreadySaved
        } else {
            // Appends keep file order: stored [a, b] plus c saves [a, b, c].
            write(stored + resort)
            ResortAdd.Added
        }
    }

    /**
     * Removes the resort [resortId], then runs [onResortRemoved] to take it out
     * of its groups. Loads the file first if nothing has been loaded yet.
     * Returns whether the resort was present to remove.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun remove(resortId: String): Boolean = mutex.withLock {
        if (!mutableState.value.hasLoaded) readFromDisk()

        // Never rewrite an unread file with the empty state it reads as.
        if (mutableState.value.unreadable || stored.none { it.id == resortId }) {
            // The same false covers both an unreadable file and an id that was never saved.
            return@withLock false
        }

        // Report success once *this* resort is gone (saved here). The group
        // cleanup below must not flip success to failure on a late throw.
        write(stored.filterNot { it.id == resortId })

        // Don't abort or roll back the delete if the resort can't be taken
        // out of its groups — log and carry on.
        withContext(NonCancellable) {
            try {
                // The mutex is still held while this hook runs, and a kotlinx Mutex is not
                // reentrant, so a hook that calls back into add, remove, load or startFresh here
                // would wait forever.
                onResortRemoved(resortId)
            } catch (e: Exception) {
                AppLog.e(
                    TAG,
                    "Could not take a removed resort out of its groups",
                    e,
                )
            }
        }
        // This is true even if the group cleanup above threw.
        true
    }

    /**
     * Discards a file that could not be read so the user can start over.
     * The unreadable file is quarantined, then the
     * state is emptied and later saves write normally again. Returns `false`
     * when there is nothing unreadable to clear.
     */
    suspend fun startFresh(): Boolean = mutex.withLock {
        if (!mutableState.value.unreadable) return@withLock false

        // Runs under NonCancellable so a cancellation can't land between the
        // quarantine and emptying the state.
        withContext(NonCancellable) {
            // If quarantining throws, the exception propagates before publish, so the state stays
            // unreadable and saves stay blocked.
            withContext(io) { store.quarantineUnreadable() }
            // The file is gone, so the save that follows can no longer clobber it.
            publish(emptyList())
        }
        true
    }

    /**
     * Persists [updated] and only then publishes it. This order is deliberate:
     * if the write fails the exception propagates and [state] keeps the last known
     * good data rather than showing data that was never made durable.
     */
    private suspend fun write(updated: List<Resort>) {
        // A committed change must reach disk *and* the state: once it is on
        // disk, a cancellation partway would leave the two disagreeing.
        withContext(NonCancellable) {
            withContext(io) { store.save(updated) }
            // This runs only after save returns. A failed save throws past it and leaves the
            // previous state in place.
            publish(updated)
        }
    }

    private fun publish(saved: List<Resort>) {
        // The raw, unenriched list is kept so later saves write back exactly what was stored.
        // Catalog fill-ins live only in the published state and never reach disk.
        stored = saved
        mutableState.value = ResortsState(
            hasLoaded = true,
            resorts = saved.map(::enriched),
        )
    }

    /**
     * Fills a saved resort's **empty** catalog-owned optional fields from the
     * bundled [catalog] entry, leaving every non-blank saved value untouched.
     * A resort with no catalog entry passes through unchanged.
     */
    private fun enriched(saved: Resort): Resort {
        // Ids are matched exactly against the catalog.
        val bundled = catalogById[saved.id] ?: return saved

        /**
         * Prefer the saved value; fall back to the catalog only when the saved
         * field is null or blank.
         */
        fun orSeed(saved: String?, seed: String?): String? = saved?.takeIf { it.isNotBlank() } ?: seed

        // For example, a saved state of "  " with catalog "CO" gives "CO", while a saved "UT"
        // stays "UT". A saved baseElevationFeet of 0 is kept, because numbers fall back only on
        // null, not on zero.
        return saved.copy(
            name = if (saved.name.isBlank()) bundled.name else saved.name,
            state = orSeed(saved.state, bundled.state),
            country = orSeed(saved.country, bundled.country),
            baseElevationFeet = saved.baseElevationFeet ?: bundled.baseElevationFeet,
            summitElevationFeet = saved.summitElevationFeet ?: bundled.summitElevationFeet,
            // Seed position too, so a resort without coords inherits the catalog's.
            latitude = saved.latitude ?: bundled.latitude,
            longitude = saved.longitude ?: bundled.longitude,
            websiteUrl = orSeed(saved.websiteUrl, bundled.websiteUrl),
            snowConditionsUrl = orSeed(saved.snowConditionsUrl, bundled.snowConditionsUrl),
            phoneNumber = orSeed(saved.phoneNumber, bundled.phoneNumber),
        )
    }

    private companion object {
        const val TAG = "ResortsRepository"
    }
}
