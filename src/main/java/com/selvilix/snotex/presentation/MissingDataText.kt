package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.RefreshFailure

/**
 * Fixed wording for readings that are missing, loading or failed to refresh.
 */
object MissingDataText {

    /** Shown when a station reported no snow depth. */
    const val NO_DEPTH_REPORTED = "No snow depth reported"
    const val NO_DEPTH_EXPLANATION =
        "This station didn't report a snow depth. Not every SNOTEL station measures " +
            "depth, and a sensor can be offline. SnoTeX shows what the station reports " +
            "and doesn't fill in a missing value."

    const val NO_NEWER_DEPTH = "no newer depth reported"

    const val LOADING = "Loading\u2026"
    const val SOURCE_UNREACHABLE_SHORT = "Station network unreachable"

    /**
     * Offline with nothing in the reading cache for this station.
     */
    const val OFFLINE_NOTHING_CACHED =
        "You're offline, and this station hasn't been downloaded yet. " +
            "Connect, then pull down to refresh."
    /**
     * The data service couldn't be reached and nothing about this station is cached.
     */
    const val SERVICE_UNREACHABLE_NOTHING_CACHED =
        "SnoTeX couldn't reach its data service, and this station hasn't been " +
            "downloaded yet. Pull down to try again."

    /** The station card's short failure line. */
    fun cardFailure(failure: RefreshFailure): String = when (failure) {
        is RefreshFailure.Http -> failure.status
            ?.let { "Server returned HTTP $it" } ?: "Server error"
        // Card lines stay short and give no next step; detailFailure adds one.
        RefreshFailure.Unreadable -> "Couldn't read the server's reply"
        RefreshFailure.Network -> "Can't reach the server"
        // Uses the shared constant so every short source-unreachable line reads the same.
        RefreshFailure.SourceUnavailable -> SOURCE_UNREACHABLE_SHORT
        RefreshFailure.Unexpected -> "Couldn't update"
    }

    /**
     * The station page's failure text, which has the room to say what to do next.
     */
    fun detailFailure(failure: RefreshFailure): String = when (failure) {
        is RefreshFailure.Http -> "The server returned an error for this station" +
            (failure.status?.let { " (HTTP $it)" }.orEmpty()) + ". Pull down to try again."
        RefreshFailure.Unreadable -> "The server's reply for this station couldn't " +
            "be read. Pull down to try again."
        // A network failure on the station page reuses the nothing-cached wording, so it tells the
        // user this station hasn't been downloaded yet.
        RefreshFailure.Network -> SERVICE_UNREACHABLE_NOTHING_CACHED
        // This wording separates the data service failing to reach SNOTEL from the station itself
        // being down.
        RefreshFailure.SourceUnavailable -> "SnoTeX's data service couldn't reach the " +
            "SNOTEL network for this station's snow depth and had no saved reading. " +
            "This says nothing about the station itself. Pull down to try again."
        RefreshFailure.Unexpected -> "Couldn't load data for this station. Pull down to try again."
    }
}
