package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.RefreshFailure

/**
 * The hourly chart's user-facing sentences, in one place.
 */
object HourlyText {

    /**
     * These sentences are fixed English, unlike the locale-aware times from the builder. The 72 in
     * NONE_IN_72_HOURS is written out rather than taken from DOWNLOADED_HOURS, so it has to follow
     * any change to the download length.
     */
    const val LOADING = "Loading hourly readings…"

    /** The station reports a daily value rather than hourly readings. */
    const val DAILY_LATEST = "This station's latest depth is a daily value, not an " +
        "hourly reading."

    /** No hourly readings were returned for the last 72 hours. */
    const val NONE_IN_72_HOURS = "No hourly snow-depth readings from this station in the last 72 hours."

    /** Offline, with no hourly readings saved for this station. */
    const val OFFLINE_NONE_SAVED = "You're offline, and no hourly readings for this " +
        "station are saved yet. 7d shows the saved daily history."

    /** The data service cannot provide hourly readings at the moment. */
    const val ROUTE_UNAVAILABLE = "Hourly readings aren't available from SnoTeX's " +
        "data service right now. 7d shows the daily history."

    /** The data service could only return the hourly readings it had saved. */
    const val STALE_CACHE = "SnoTeX's data service couldn't reach the station network, " +
        "so these are the last hourly readings it had saved."

    /**
     * [failure] passes through [MissingDataText.cardFailure], so the hourly text
     * words a failure the same way the card does.
     */
    fun loadFailed(failure: RefreshFailure): String =
        "Couldn't load hourly readings: ${MissingDataText.cardFailure(failure)}. Pull down to try again."

    /** Same failure wording as [loadFailed], for when saved readings are still shown. */
    fun updateFailed(failure: RefreshFailure): String =
        "Couldn't update hourly readings: ${MissingDataText.cardFailure(failure)}. Showing the saved ones."
}
