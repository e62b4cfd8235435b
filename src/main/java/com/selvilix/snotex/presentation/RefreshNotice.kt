package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.ObservationTimeText
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.domain.zoneIdOrNull
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The plain-language note a station's refresh leaves behind when a successful, finished refresh
 * brought nothing newer.
 */
object RefreshNotice {
    /**
     * The note for one station's refresh, or null when there is nothing to say.
     *
     * [before] is the figure the pull started from, [after] is the store's entry once the pull was
     * answered, and [pulledAt] is the instant the pull was issued: only a fetch stamped at or after it
     * counts as the answer to that pull.
     */
    fun after(
        before: LatestDepth?,
        after: StationEntry,
        isOffline: Boolean,
        pulledAt: Instant,
        locale: Locale = Locale.getDefault(),
    ): String? {
        // No note while offline, after a failed refresh, or when there was no figure to compare
        // against.
        if (before == null || isOffline || after.lastRefreshFailed) return null
        val answeredAt = after.lastFetchedAt
        // A fetch stamped before the pull answers an earlier pull; one stamped exactly at the pull
        // counts.
        if (answeredAt == null || answeredAt.isBefore(pulledAt)) return null
        val latest = after.latest ?: return null
        // Only an explicit "no newer" verdict produces the note; an undecidable order stays silent.
        if (advanced(before, latest) != false) return null
        // The station's zone is used for the time when known; a figure without a time shows its
        // date only.
        val since = latest.observedAt?.let { ObservationTimeText.short(it, after.station.zoneIdOrNull(), locale) }
            ?: latest.observedOn.format(DateTimeFormatter.ofPattern("MMM d", locale))
        return "Refreshed: no newer reading from the station since $since."
    }

    /**
     * true when [after] carries a later figure than [before], false when it does not, or null when one
     * figure has an observation time and the other only a date, so no order can be told.
     */
    fun advanced(before: LatestDepth, after: LatestDepth): Boolean? = when {
        // Equal instants give false, so an unchanged reading does produce the note.
        before.observedAt != null && after.observedAt != null ->
            after.observedAt.toInstant().isAfter(before.observedAt.toInstant())
        // Dates alone: the same date gives false, and so does an earlier one.
        before.observedAt == null && after.observedAt == null ->
            after.observedOn.isAfter(before.observedOn)
        else -> {
            // One side carries an observation time and the other only a date: no verdict.
            null
        }
    }
}
