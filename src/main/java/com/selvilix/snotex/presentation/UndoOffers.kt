package com.selvilix.snotex.presentation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds at most one reversible offer at a time: id + description in
 * [notice], plus the payload [take] hands back once the user undoes it.
 *
 * A new offer replaces the earlier one, whose payload can then no longer
 * be taken.
 */
class UndoOffers<T> {

    private val lock = Any()
    private val mutableNotice = MutableStateFlow<RemovalNotice?>(null)
    val notice: StateFlow<RemovalNotice?> = mutableNotice.asStateFlow()

    private var nextId: Long = 0L
    private var payload: T? = null

    fun offer(message: String, payload: T): RemovalNotice = synchronized(lock) {
        // Pre-increment makes the first id 1, and ids only grow, so an id from a replaced offer
        // never matches the current notice.
        val notice = RemovalNotice(id = ++nextId, message = message)
        this.payload = payload
        mutableNotice.value = notice
        notice
    }

    /**
     * Consumes the pending offer if [id] still matches it; a stale id
     * (already taken, dismissed, or replaced) returns null.
     */
    fun take(id: Long): T? = synchronized(lock) {
        val current = mutableNotice.value
        if (current == null || current.id != id) return null
        // Captured before forget() nulls the payload.
        val offered = payload
        forget()
        offered
    }

    /** Drops the pending offer if [id] matches it; otherwise does nothing. */
    fun dismiss(id: Long) {
        synchronized(lock) {
            if (mutableNotice.value?.id == id) {
                forget()
            }
        }
    }

    /** Drops whatever is pending, regardless of id. */
    fun clear() {
        synchronized(lock) {
            forget()
        }
    }

    /**
     * Callers hold lock; payload and notice are cleared together, so a null notice never leaves a
     * payload behind.
     */
    private fun forget() {
        payload = null
        mutableNotice.value = null
    }
}
