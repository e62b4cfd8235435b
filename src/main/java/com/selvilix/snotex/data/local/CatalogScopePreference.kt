package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.CatalogScope
import com.selvilix.snotex.util.AppLog

import java.io.IOException
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The in-process owner of the user's remembered catalog scope.
 *
 * A **null** [state] means the preference has not been loaded yet; a non-null [state] is
 * the loaded value. Loads and saves are serialized by [mutex].
 *
 * [load] falls back to [CatalogScope.SNOTEL_ONLY] for an absent or unreadable record.
 * [save] runs the write under [NonCancellable] so a cancelled caller cannot interrupt it
 * half-way.
 */
public class CatalogScopePreference(
    private val store: DocumentStore<CatalogScope>,
    /** The IO dispatcher. */
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val mutex = Mutex()
    private val mutable = MutableStateFlow<CatalogScope?>(null)

    /**
     * The last successfully loaded (or saved) value, null until the first [load]/[save]
     * handles the store.
     */
    public val state: StateFlow<CatalogScope?> = mutable.asStateFlow()

    /** The persisted scope, or [CatalogScope.SNOTEL_ONLY] when none is stored. */
    public suspend fun load(): CatalogScope {
        mutex.withLock {
            // Once any load or save has set a value, it is returned without reading the store
            // again.
            mutable.value?.let { return it }
            val loaded =
                when (val result = withContext(io) { store.load() }) {
                    is LoadResult.Loaded -> result.value
                    // Absent and Unreadable both fall back to the default.
                    LoadResult.Absent, is LoadResult.Unreadable -> CatalogScope.SNOTEL_ONLY
                }
            // The default is cached too, so an absent or unreadable record is not re-read on later
            // loads.
            mutable.value = loaded
            return loaded
        }
    }

    /** Persists [choice]; returns true when it stuck, false on an IO failure (which is logged). */
    public suspend fun save(choice: CatalogScope): Boolean =
        mutex.withLock {
            try {
                // Covers both the write and the state update, so a cancelled caller still leaves
                // state matching what was written.
                withContext(NonCancellable) {
                    withContext(io) { store.save(choice) }
                    // Set only after store.save returns; an IOException leaves the previous value
                    // in place.
                    mutable.value = choice
                }
                true
            } catch (e: IOException) {
                // Only the exception class name is logged, not its message.
                AppLog.w("CatalogScope", "Could not remember catalog scope (${e::class.simpleName})")
                false
            }
        }
}

/**
 * Loads only version 1 with an exact enum-name match, so renaming a CatalogScope entry makes saved
 * files throw.
 */
fun catalogScopeStore(dir: File): DocumentStore<CatalogScope> =
    RecordStore(
        file = File(dir, StoreFiles.CATALOG_SCOPE),
        serializer = CatalogScopeRecord.serializer(),
        toDomain = { record ->
            if (record.version != 1) throw IllegalArgumentException("Unsupported catalog scope schema")
            CatalogScope.entries.firstOrNull { it.name == record.scope }
                ?: throw IllegalArgumentException("Unknown scope")
        },
        toRecord = { scope -> CatalogScopeRecord(1, scope.name) }
    )
