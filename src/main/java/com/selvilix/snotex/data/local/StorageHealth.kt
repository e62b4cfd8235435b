package com.selvilix.snotex.data.local

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Aggregates independent storage faults by domain. Each load updates the
 * domain's unreadable flag, while a successful write clears only that
 * domain's current state.
 */
class StorageHealth {
    private val mutable = MutableStateFlow<Map<StorageDomain, StorageProblem>>(emptyMap())
    val state: StateFlow<Map<StorageDomain, StorageProblem>> = mutable.asStateFlow()

    /**
     * A missing key means no problem. A change that yields the all-false StorageProblem removes
     * the domain, so the map only holds domains that have a problem.
     */
    internal fun change(domain: StorageDomain, change: (StorageProblem) -> StorageProblem) {
        // update may rerun this lambda under contention, so change must stay free of side effects.
        mutable.update { current ->
            val updated = change(current[domain] ?: StorageProblem())
            if (updated == StorageProblem()) {
                current - domain
            } else {
                current + (domain to updated)
            }
        }
    }

    fun <T : Any> observe(domain: StorageDomain, delegate: DocumentStore<T>): DocumentStore<T> =
        ObservedDocumentStore(delegate, this, domain)
}
