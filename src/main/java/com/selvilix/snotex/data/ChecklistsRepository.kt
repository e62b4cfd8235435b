package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.DocumentStore
import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.domain.ChecklistResetInterval
import com.selvilix.snotex.domain.ChecklistTemplates
import com.selvilix.snotex.domain.Checklists
import java.time.Clock
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Owns [ChecklistsState] and its persistence, serialising all reads and writes behind a mutex. */
class ChecklistsRepository(
    private val store: DocumentStore<Checklists>,
    private val clock: Clock,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    private val mutableState = MutableStateFlow(ChecklistsState())
    val state: StateFlow<ChecklistsState> = mutableState.asStateFlow()

    private val mutex = Mutex()

    /** Unconditional read, e.g. after [ChecklistsState.unreadable]. */
    suspend fun load() = mutex.withLock { readFromDisk() }

    /** Read only if not yet loaded. */
    suspend fun loadIfNeeded() = mutex.withLock {
        // The check runs under the mutex, so callers racing here trigger only one disk read.
        if (!mutableState.value.hasLoaded) readFromDisk()
    }

    private suspend fun readFromDisk() {
        when (val result = withContext(io) { store.load() }) {
            is LoadResult.Loaded -> {
                // An empty stored document is seeded with defaults like an absent one. Nothing is
                // written until the next successful edit.
                mutableState.value = if (result.value.lists.isEmpty()) {
                    ChecklistsState(
                        hasLoaded = true,
                        checklists = defaults()
                    )
                } else {
                    ChecklistsState(hasLoaded = true, checklists = result.value)
                }
            }
            LoadResult.Absent -> mutableState.value = ChecklistsState(
                hasLoaded = true,
                checklists = defaults()
            )
            is LoadResult.Unreadable -> mutableState.value = ChecklistsState(hasLoaded = true, unreadable = true)
        }
    }

    private fun defaults(): Checklists = ChecklistTemplates.defaults(clock.instant())

    suspend fun toggle(listId: String, itemId: String): Boolean =
        edit { it.toggled(listId, itemId, clock.instant()) }

    suspend fun rename(listId: String, itemId: String, title: String): Boolean =
        edit { it.renamed(listId, itemId, title) }

    /** Returns the new item id, or null if the edit was not applied. */
    suspend fun addItem(listId: String, title: String = "Custom Item"): String? {
        // Generated before taking the lock. It is discarded when the edit is not applied.
        val id = newId()
        val added = edit { it.withItem(listId, id, title, clock.instant()) }
        return if (added) id else null
    }

    suspend fun removeItem(listId: String, itemId: String): Boolean =
        edit { it.withoutItem(listId, itemId) }

    /** Replaces the checklists with the defaults unless they already have the same content. */
    suspend fun resetToDefaults(): Boolean = edit { current ->
        val fresh = defaults()
        // Returning current rather than fresh makes edit report false and skip the save when
        // nothing would change.
        if (current.sameContentAs(fresh)) current else fresh
    }

    suspend fun applyAutoReset(interval: ChecklistResetInterval): Boolean =
        edit { it.uncheckedAfter(interval, clock.instant()) }

    /** Recover from an unreadable store: quarantine the bad file, start from fresh defaults. */
    suspend fun startFresh(): Boolean = mutex.withLock {
        // Only valid after an unreadable load. Otherwise readable data would be replaced by
        // defaults.
        if (!mutableState.value.unreadable) return@withLock false
        // Quarantine and state reset finish together even if the caller is cancelled.
        withContext(NonCancellable) {
            withContext(io) { store.quarantineUnreadable() }
            mutableState.value = ChecklistsState(hasLoaded = true, checklists = defaults())
        }
        true
    }

    /**
     * Applies [change] only once loaded and readable. A change that returns the same instance
     * is a no-op and returns false without persisting. The save and the state update run
     * non-cancellably so an in-flight save can't land on disk while memory keeps the old value.
     */
    private suspend fun edit(change: (Checklists) -> Checklists): Boolean = mutex.withLock {
        val current = mutableState.value
        // Refusing edits before a load, or while unreadable, keeps defaults or partial state from
        // overwriting the file on disk.
        if (!current.hasLoaded || current.unreadable) return@withLock false
        val updated = change(current.checklists)
        // Identity, not equality: a change must return the very same instance to count as a no-op.
        // An equal but new copy is still saved.
        if (updated === current.checklists) return@withLock false
        withContext(NonCancellable) {
            withContext(io) { store.save(updated) }
            mutableState.value = current.copy(checklists = updated)
        }
        true
    }
}
