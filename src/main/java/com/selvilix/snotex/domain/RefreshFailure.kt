package com.selvilix.snotex.domain

/**
 * Why a refresh failed, modeled as data.
 */
sealed interface RefreshFailure {
    /** Couldn't reach the source at all. */
    data object Network : RefreshFailure

    /** The source refused or failed the request; the status is null when none is known. */
    data class Http(val status: Int?) : RefreshFailure

    /** We reached the source but couldn't read what it sent back. */
    data object Unreadable : RefreshFailure

    /** The source reported the station itself as unavailable. */
    data object SourceUnavailable : RefreshFailure

    /** A failure that fits none of the other kinds. */
    data object Unexpected : RefreshFailure
}
