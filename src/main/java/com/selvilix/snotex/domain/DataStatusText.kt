package com.selvilix.snotex.domain

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object DataStatusText {
    /**
     * Derives a user-facing freshness label from a [DataStatus], the current [now] instant,
     * and localization parameters ([zone] and [locale]).
     *
     * Produces labels such as "Up to date • Last checked just now (Mar 14, 2:31 PM)" for
     * [DataStatus.UpToDate], "Partial data • {message} • Last checked …" for
     * [DataStatus.Partial], "Old data • {message}" for [DataStatus.Outdated], and failure labels
     * for offline, service-unreachable, and issue states.
     *
     * [zone] defaults to [ZoneId.systemDefault] and [locale] to [Locale.getDefault].
     */
    fun text(
        status: DataStatus,
        now: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        // Every timestamp shows both forms, e.g. "5 min ago (Mar 14, 2:31 PM)".
        fun stamp(instant: Instant): String =
            "${relativeAge(instant, now)} (${absolute(instant, zone, locale)})"
        return when (status) {
            is DataStatus.UpToDate -> {
                // Without a lastUpdated the label has no "Last checked" part.
                val base = status.lastUpdated?.let { "Up to date • Last checked ${stamp(it)}" } ?: "Up to date"
                if (status.connectionNotVerified) "$base • $CONNECTION_NOT_VERIFIED" else base
            }
            is DataStatus.Partial -> {
                // An empty message counts as none, so the label never holds an empty " •  • "
                // segment.
                val message = status.message?.takeIf { it.isNotEmpty() }
                // Fallback order: timestamp with message, timestamp alone, message alone, bare
                // "Partial data".
                status.lastUpdated?.let { lastUpdated ->
                    if (message != null) "Partial data • $message • Last checked ${stamp(lastUpdated)}"
                    else "Partial data • Last checked ${stamp(lastUpdated)}"
                } ?: message?.let { "Partial data • $it" } ?: "Partial data"
            }
            is DataStatus.Outdated -> "Old data • ${status.message}"
            is DataStatus.Offline -> status.lastUpdated?.let {
                "Offline • Last checked ${stamp(it)}${status.oldData?.let { old -> " • $old" } ?: ""}"
            } ?: "Offline • No cached data yet"
            is DataStatus.ServiceUnreachable -> status.lastUpdated?.let {
                "Service unreachable • Last checked ${stamp(it)}${status.oldData?.let { old -> " • $old" } ?: ""}"
            } ?: "Service unreachable • No cached data yet"
            is DataStatus.Issue -> {
                // Same empty-message and fallback rules as Partial, with the "Issue" prefix.
                val message = status.message?.takeIf { it.isNotEmpty() }
                status.lastUpdated?.let { lastUpdated ->
                    if (message != null) "Issue • $message • Last checked ${stamp(lastUpdated)}"
                    else "Issue • Last checked ${stamp(lastUpdated)}"
                } ?: message?.let { "Issue • $it" } ?: "Issue"
            }
        }
    }

    /**
     * Converts an [Instant] and the current moment [now] into a human-readable elapsed-time phrase:
     * "just now" (< 1 minute or negative), "N min ago" (< 60 min), "N hr ago" (< 24 h),
     * "1 day ago" (1 whole day), or "N days ago" (≥ 2 days). Uses truncating integer division;
     * 90 minutes → "1 hr ago", 36 hours → "1 day ago".
     */
    fun relativeAge(from: Instant, now: Instant): String {
        // Negative when from is after now, e.g. device clock skew.
        val d = Duration.between(from, now)
        val minutes = d.toMinutes()
        val hours = d.toHours()
        val days = d.toDays()
        return when {
            // Negative durations are caught first, so a future instant never yields "-3 min ago".
            d.isNegative || d.seconds < 60L -> "just now"
            minutes < 60L -> "$minutes min ago"
            hours < 24L -> "$hours hr ago"
            // Singular form only for exactly one whole day; 47 hours still gives "1 day ago".
            days == 1L -> "1 day ago"
            else -> "$days days ago"
        }
    }

    /**
     * An Instant carries no zone, so withZone is required for month and hour fields; "h:mm a" is
     * 12-hour with a locale AM/PM marker.
     */
    private fun absolute(instant: Instant, zone: ZoneId, locale: Locale): String =
        DateTimeFormatter.ofPattern("MMM d, h:mm a", locale).withZone(zone).format(instant)

    const val CONNECTION_NOT_VERIFIED: String = "Connection not verified"
}
