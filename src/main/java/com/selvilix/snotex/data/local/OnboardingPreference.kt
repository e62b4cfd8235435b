package com.selvilix.snotex.data.local

import com.selvilix.snotex.util.AppLog
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The Starter Packages "was this offered?" marker.
 *
 * Read-then-record runs under one lock, so two callers racing on the first
 * offer can never both get `true`: the second reads the marker the first
 * already recorded. [OnboardingStatus.UNKNOWN] is fail-closed — a marker that
 * cannot be read is never treated as a fresh first run, so no offer is made.
 */
class OnboardingPreference(
    private val store: DocumentStore<Boolean>,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val mutex = Mutex()

    suspend fun starterPackages(): OnboardingStatus = mutex.withLock { statusLocked() }

    /**
     * Write the marker when (and only when) it is absent. `true` means this
     * call made the offer and the caller must show exactly one prompt. `false`
     * always means "do not show" — already offered, the marker is unreadable,
     * or the marker could not be written.
     */
    suspend fun recordStarterPackagesOffered(): Boolean = mutex.withLock {
        // Both OFFERED and UNKNOWN land here, so an unreadable marker never leads to a second
        // offer.
        if (statusLocked() != OnboardingStatus.NEVER_OFFERED) return@withLock false
        try {
            // Saving inside the lock makes a racing caller's read wait for this write and then see
            // the marker.
            withContext(io) { store.save(true) }
            true
        } catch (e: IOException) {
            // An offer that cannot be recorded is not made.
            AppLog.w("Onboarding", "Could not record the Starter Packages offer, so it is not made", e)
            false
        }
    }

    /**
     * Callers must already hold mutex; Kotlin's Mutex is not reentrant, so taking it here would
     * deadlock.
     */
    private suspend fun statusLocked(): OnboardingStatus {
        // A stored false counts the same as an absent marker.
        return when (val result = withContext(io) { store.load() }) {
            LoadResult.Absent -> OnboardingStatus.NEVER_OFFERED
            is LoadResult.Loaded -> if (result.value) OnboardingStatus.OFFERED else OnboardingStatus.NEVER_OFFERED
            is LoadResult.Unreadable -> OnboardingStatus.UNKNOWN
        }
    }
}
