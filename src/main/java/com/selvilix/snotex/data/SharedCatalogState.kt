/*
 * Holds shared catalog state and judges whether its cached snapshot is still fresh.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.CatalogSnapshot
import com.selvilix.snotex.domain.RefreshFailure
import java.time.Duration
import java.time.Instant

/** Shared catalog state: cached snapshot, its origin, and loading and failure flags. */
data class SharedCatalogState(
    val cacheRead: Boolean = false,
    val snapshot: CatalogSnapshot? = null,
    val origin: CatalogOrigin? = null,
    val isLoading: Boolean = false,
    val failure: RefreshFailure? = null,
    val cacheWriteFailed: Boolean = false,
    internal val operation: Long = 0L,
) {
    fun isFresh(now: Instant): Boolean {
        // Without a snapshot the state is never fresh.
        val storedAt = snapshot?.storedAt ?: return false
        val age = Duration.between(storedAt, now)
        // A storedAt later than now is stale; a snapshot stored ten minutes ago is fresh only if
        // CATALOG_TTL exceeds ten minutes.
        return !age.isNegative && age < SnowRepository.CATALOG_TTL
    }
}
