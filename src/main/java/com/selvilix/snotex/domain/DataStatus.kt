/*
 * Defines the dashboard status variants, each carrying the newest fetch time. The isWarning check
 * treats every variant except an UpToDate with a verified connection as a warning.
 */
package com.selvilix.snotex.domain

import java.time.Instant

/**
 * The dashboard status states.
 *
 * Only [UpToDate] with a verified connection is not a warning.
 */
sealed interface DataStatus {
    /**
     * This is null when no station has a fetch time.
     */
    val lastUpdated: Instant?

    data class UpToDate(
        override val lastUpdated: Instant?,
        val connectionNotVerified: Boolean = false,
    ) : DataStatus

    data class Outdated(
        override val lastUpdated: Instant?,
        val message: String,
    ) : DataStatus

    data class Partial(
        override val lastUpdated: Instant?,
        val message: String?,
    ) : DataStatus

    /**
     * oldData holds the stale-station note and is null when no station is stale.
     */
    data class ServiceUnreachable(
        override val lastUpdated: Instant?,
        val oldData: String? = null,
    ) : DataStatus

    data class Offline(
        override val lastUpdated: Instant?,
        val oldData: String? = null,
    ) : DataStatus

    /**
     * status builds this with a null lastUpdated when every freshness is unknown and some refresh
     * failed.
     */
    data class Issue(
        override val lastUpdated: Instant?,
        val message: String?,
    ) : DataStatus
}

val DataStatus.isWarning: Boolean
    get() = this !is DataStatus.UpToDate || connectionNotVerified
