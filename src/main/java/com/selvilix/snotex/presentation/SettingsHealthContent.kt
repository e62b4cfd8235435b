/*
 * Turns repository state for the station catalog, saved data, forecasts and nearby stations into
 * user-facing titles, details and warning flags for the Settings health section. catalog builds
 * one status card by checking, in order, loading, then failure, then a missing snapshot, then
 * clock and age problems, with each earlier case returning early. savedData and refresh each
 * return lists of HealthNotice, and refresh adds observation, catalog, forecast, persistence and
 * connectivity notices in that fixed order. All refresh failures are worded by the shared failure
 * helper, which uses the connection state so that a network error reads as offline when the device
 * is offline.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.CatalogOrigin
import com.selvilix.snotex.data.DashboardState
import com.selvilix.snotex.data.ForecastState
import com.selvilix.snotex.data.NearbySnowState
import com.selvilix.snotex.data.SharedCatalogState
import com.selvilix.snotex.data.SnowRepository
import com.selvilix.snotex.data.local.StorageDomain
import com.selvilix.snotex.data.local.StorageProblem
import com.selvilix.snotex.domain.CatalogScope
import com.selvilix.snotex.domain.ConnectionState
import com.selvilix.snotex.domain.RefreshFailure
import java.time.Clock
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Pure presentation decisions for the Settings health section: the catalog status and the
 * notices about saved data, refresh failures, local persistence and connectivity.
 */
internal object SettingsHealthContent {
    const val PROVIDER_LIMITATION =
        "All Networks shows every network present in the available catalog. SnoTeX's current " +
            "provider supplies SNOTEL stations only; this choice does not download additional networks."

    fun catalog(
        state: SharedCatalogState,
        scope: CatalogScope,
        clock: Clock,
        connection: ConnectionState
    ): CatalogHealthPresentation {
        val snapshot = state.snapshot
        // Built before any branching so the loading and failure cases can describe the previous
        // catalog. It is null when there is no snapshot. The count comes after scope filtering, so
        // it can be smaller than the stored station list.
        val available = snapshot?.let {
            val time = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                .withZone(clock.zone)
                .format(it.storedAt)
            "${scope.filter(it.stations).size} stations available for this scope · Downloaded $time."
        }
        // Loading is checked before failure, so a retry in progress hides the earlier error.
        if (state.isLoading) {
            return CatalogHealthPresentation(
                title = "Loading station catalog…",
                detail = available?.let { "$it The previous catalog remains available." }
                    ?: "Requesting the station list."
            )
        }
        // The failure card is always a warning. It pairs the cause with whether an older catalog
        // can still be used.
        state.failure?.let { failure ->
            val status = failure(failure, connection)
            val support = available?.let { "Using the previous catalog. $it" }
                ?: "No catalog is available. Connect and try Reload Station Catalog."
            return CatalogHealthPresentation("Catalog request failed", "$status $support", true)
        }
        // Until cacheRead is true, the saved catalog may still be on its way, so a missing
        // snapshot is not yet reported as absent.
        if (snapshot == null) {
            return CatalogHealthPresentation(
                title = "Not loaded",
                detail = if (!state.cacheRead) "Checking the saved catalog on this device."
                else "No usable station catalog is loaded. Open Add Station or use Reload Station Catalog to download it."
            )
        }
        val now = clock.instant()
        val fresh = state.isFresh(now)
        // A download time later than the current instant means the stored time and the device
        // clock disagree.
        val clockNeedsReview = snapshot.storedAt.isAfter(clock.instant())
        // Title precedence: clock problem first, then staleness, and only then whether the
        // snapshot came from the network.
        val title = when {
            clockNeedsReview -> "Cached catalog · Check download time"
            !fresh -> "Cached catalog · Out of date"
            state.origin == CatalogOrigin.NETWORK -> "Loaded catalog"
            else -> "Cached catalog"
        }
        // This cannot fail, because snapshot is non-null past the earlier return and available is
        // built from it.
        val detail = checkNotNull(available)
        // Only one notice is appended. A failed save outranks the clock and age notes, so a stale,
        // unsaved catalog shows only the save message.
        val saveNotice = when {
            state.cacheWriteFailed -> " This download could not be saved on the device."
            clockNeedsReview -> " The saved download time is ahead of the device clock. Reload to check the catalog."
            !fresh -> " This saved catalog is at least ${SnowRepository.CATALOG_TTL.toDays()} days old. Reload to check for changes."
            else -> ""
        }
        return CatalogHealthPresentation(
            title = title,
            detail = "$detail$saveNotice",
            warning = !fresh || state.cacheWriteFailed
        )
    }

    /**
     * Covers only authored domains with unreadable data. Unreadable non-authored domains are
     * reported by refresh under Local persistence instead. Sorting by ordinal keeps enum
     * declaration order.
     */
    fun savedData(storage: Map<StorageDomain, StorageProblem>): List<HealthNotice> =
        storage.entries.filter { (domain, problem) -> domain.authored && problem.unreadable }
            .sortedBy { it.key.ordinal }
            .map { (domain, _) ->
                HealthNotice(
                    title = domain.title,
                    detail = "Could not read this saved data. SnoTeX has not reset or replaced it. " +
                        "Data in other healthy categories remains usable; open the affected feature " +
                        "to review its recovery options."
                )
            }

    fun refresh(
        snow: DashboardState,
        catalog: SharedCatalogState,
        forecasts: ForecastState,
        nearby: NearbySnowState,
        storage: Map<StorageDomain, StorageProblem>
    ): List<HealthNotice> = buildList {
        // Dashboard and nearby entries are pooled, and each entry can contribute up to two
        // failures.
        val snowFailures = (snow.entries + nearby.entries.values).flatMap { entry ->
            listOfNotNull(entry.lastRefreshFailure, entry.hourlyFailure)
        }
        if (snowFailures.isNotEmpty()) {
            add(HealthNotice("Station observations", snowFailures.descriptions(snow.connection)))
        }
        // Uses the same wording as the failed catalog card.
        catalog.failure?.let { add(HealthNotice("Station catalog", failure(it, snow.connection))) }

        val forecastFailures = forecasts.entries.values.flatMap { entry ->
            listOfNotNull(entry.lastFailure, entry.sevenDayFailure)
        }
        if (forecastFailures.isNotEmpty()) {
            add(HealthNotice("Forecast data", forecastFailures.descriptions(snow.connection)))
        }

        // writeFailed is checked first, so a domain that is both unsavable and unreadable yields
        // only the save message.
        val storageIssues = storage.entries.sortedBy { it.key.ordinal }.mapNotNull { (domain, problem) ->
            when {
                problem.writeFailed -> "${domain.title}: could not save on this device."
                !domain.authored && problem.unreadable -> "${domain.title}: could not read local storage."
                else -> null
            }
        }
        if (storageIssues.isNotEmpty()) {
            add(HealthNotice("Local persistence", storageIssues.joinToString(" ")))
        }

        // The dashboard's connection state drives this notice and all failure wording. Other
        // states add nothing.
        when (snow.connection) {
            ConnectionState.OFFLINE ->
                add(HealthNotice("Connectivity", "The device is offline. Available cached content remains usable."))
            ConnectionState.SERVICE_UNREACHABLE ->
                add(
                    HealthNotice(
                        "Service availability",
                        "The device has a verified network, but station data requests could not reach the data service."
                    )
                )
            else -> Unit
        }
    }

    /**
     * distinct then sorted collapses repeated causes and makes the order independent of entry
     * order. For example, three Network failures while online produce one sentence.
     */
    private fun List<RefreshFailure>.descriptions(connection: ConnectionState): String =
        map { failure(it, connection) }.distinct().sorted().joinToString(" ")

    private fun failure(value: RefreshFailure, connection: ConnectionState): String = when (value) {
        RefreshFailure.Network ->
            if (connection == ConnectionState.OFFLINE) "The device is offline."
            else "Could not connect to this data service."
        is RefreshFailure.Http -> "The service returned an HTTP error${value.status?.let { " ($it)" } ?: ""}."
        RefreshFailure.Unreadable -> "The service reply could not be read."
        RefreshFailure.SourceUnavailable -> "The SNOTEL source is unavailable."
        RefreshFailure.Unexpected -> "The update could not be completed."
    }
}
