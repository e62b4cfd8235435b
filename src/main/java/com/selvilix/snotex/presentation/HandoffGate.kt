package com.selvilix.snotex.presentation

/**
 * Stops a rapid double-tap on a handoff from launching twice. Debounces
 * by elapsed time: a second acquire within [WINDOW_MILLIS] of the last
 * one is refused. The guard can be dropped explicitly with [release] and
 * otherwise self-heals after [WINDOW_MILLIS].
 */
class HandoffGate(private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {
    // Null means nothing is held, so the first acquire is always granted.
    private var heldAt: Long? = null

    /** Grants the launch at most once per [WINDOW_MILLIS]; false = ignore. */
    fun tryAcquire(): Boolean {
        val ts = now()
        // The comparison is strict: after an acquire at 1000, 2499 is refused and 2500 is granted.
        // Refused calls leave heldAt unchanged and do not extend the window.
        if (heldAt?.let { ts - it < WINDOW_MILLIS } == true) return false
        heldAt = ts
        return true
    }

    /** Extends the window from now. */
    fun stamp() { heldAt = now() }

    /** Drops the guard. */
    fun release() { heldAt = null }

    companion object {
        const val WINDOW_MILLIS = 1_500L
    }
}
