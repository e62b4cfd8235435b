/*
 * Holds the fixed wording of the diagnostics screen and builds the strings that depend on counts,
 * byte sizes, timestamps and logged events. Every function works only from its arguments; the zone
 * and locale are passed in, and nothing is stored between calls. The export row's enabled state
 * and its detail text both rely on knownEmpty, so a disabled row always shows the empty or
 * preparing text. Event lines, copied text and detail fields all use stamp and key-sorted
 * metadata, so the same event reads the same in each place.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.local.DiagnosticsExportStore
import com.selvilix.snotex.domain.DiagnosticsEvent
import com.selvilix.snotex.domain.DiagnosticsLevel
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object DiagnosticsContent {
    const val SETTINGS_SECTION = "Diagnostics"
    const val SETTINGS_ROW_TITLE = "Open Diagnostics"

    const val SETTINGS_ROW_EXPLANATION =
        "View recent local diagnostics, share them, or clear the on-device log. Nothing leaves this phone unless you copy or share it."

    const val TITLE = "Diagnostics"

    const val PRIVACY_NOTE =
        "Diagnostics stays on this phone. It records when something happened and what kind of error it was, not which stations, groups or checklists you have. SnoTeX sends nothing anywhere: the log leaves this phone only if you copy it or share it yourself."

    const val LOGGING_SECTION = "Logging"
    const val TOGGLE_LABEL = "Enable diagnostics logging"
    const val WRITE_TEST_EVENT = "Write test event"
    const val VIEW_EVENTS = "View recent events"
    const val EXPORT_LOG = "Export log"

    const val EXPORT_PREPARING_DETAIL = "Preparing the file…"
    const val EXPORT_EMPTY_DETAIL = "Nothing to export yet. The log has no events."
    const val EXPORT_LOG_UNREADABLE = "The log couldn't be read, so nothing was exported. Clear the log to start a new one."

    /** Explains what the export shares and when the exported file is deleted. */
    fun exportDetail(ttl: Duration = DiagnosticsExportStore.DEFAULT_TTL): String =
        "Share a text file of the newest events (up to 500) and the App and phone line with an app you choose. SnoTeX sends nothing itself. The file is deleted once it is " +
            "${durationText(ttl)} old, when SnoTeX next starts or you open Diagnostics."

    /** Compact spoken duration for a retention window: minutes, then hours. */
    fun durationText(duration: Duration): String = when (val minutes = duration.toMinutes()) {
        1L -> "a minute"
        in 2L..59L -> "$minutes minutes"
        60L -> "an hour"
        in 61L..Long.MAX_VALUE -> if (minutes % 60 == 0L) "${minutes / 60} hours" else "$minutes minutes"
        else -> "$minutes minutes"
    }

    /**
     * Whether the row that starts the export is tappable: never while an export
     * is being prepared, and not while the log is KNOWN to hold nothing
     * exportable (a zero count from a clean read). Unknown counts keep it
     * enabled.
     */
    fun exportEnabled(events: Int?, unreadableLines: Int, unreadable: Boolean, exporting: Boolean): Boolean =
        !exporting && !knownEmpty(events, unreadableLines, unreadable)

    /**
     * Exporting is checked first, so the preparing text wins even for an empty log; this matches
     * exportEnabled, which is false in both cases.
     */
    fun exportRowDetail(events: Int?, unreadableLines: Int, unreadable: Boolean, exporting: Boolean): String = when {
        exporting -> EXPORT_PREPARING_DETAIL
        knownEmpty(events, unreadableLines, unreadable) -> EXPORT_EMPTY_DETAIL
        else -> exportDetail()
    }

    /** A zero count only describes the log when it was read completely. */
    private fun knownEmpty(events: Int?, unreadableLines: Int, unreadable: Boolean): Boolean =
        events == 0 && unreadableLines == 0 && !unreadable

    /**
     * A null value means the saved setting has not been loaded yet.
     */
    fun loggingState(enabled: Boolean?): String = when (enabled) {
        null -> "Loading…"
        false -> "Off. Nothing is being recorded."
        true -> "On. Events are being recorded on this phone."
    }

    const val COPY_LAST_50 = "Copy last 50"
    /**
     * Default limit for copyText, matching the COPY_LAST_50 label.
     */
    const val COPY_LIMIT = 50

    /**
     * Only a count of exactly 1 takes the singular; 0 reads "Copied 0 events."
     */
    fun copiedText(count: Int): String = if (count == 1) "Copied 1 event." else "Copied $count events."

    const val CLEAR_LOG = "Clear log"
    const val CLEAR_TITLE = "Clear the log?"

    const val CLEAR_MESSAGE =
        "This removes the recorded events, and SnoTeX's temporary export files, from this phone. A copy you already shared stays with the app you shared it with. Your stations, groups and settings are not changed. It can't be undone."

    const val CLEAR_CONFIRM = "Clear"
    const val CLEAR_CANCEL = "Cancel"
    const val CLEAR_FAILED = "Couldn't clear the log. Try again."
    const val RELOAD = "Reload"
    const val LOG_UNREADABLE = "The log couldn't be read. Clear the log to start a new one."

    const val EVENTS_TITLE = "Recent events"
    const val FILTER_LABEL = "Filter events"
    const val FILTER_CLEAR = "Clear filter"

    /**
     * Zero gives "0 bytes"; 1024 bytes gives "1.0 KB" and 1048576 gives "1.0 MB".
     */
    fun sizeText(bytes: Long): String = when {
        bytes == 1L -> "1 byte"
        bytes < 1024 -> "$bytes bytes"
        bytes < 1024 * 1024 -> "${tenths(bytes, 1024)} KB"
        else -> "${tenths(bytes, 1024 * 1024)} MB"
    }

    /**
     * Truncates rather than rounds: 1536 bytes gives 15360 / 1024 = 15, shown as "1.5"; 2047 bytes
     * gives 19, shown as "1.9".
     */
    private fun tenths(bytes: Long, unit: Long): String {
        val tenths = bytes * 10 / unit
        return "${tenths / 10}.${tenths % 10}"
    }

    /**
     * A null count wins over readFailed, so the text reads "Reading…" until a count exists. With
     * 12 events and 2 bad lines, the result is "12 events · 2 lines can't be read".
     */
    fun eventsFact(events: Int?, readFailed: Boolean, unreadableLines: Int): String {
        if (events == null) return "Reading…"
        // Checked before the unreadable-line count, so a failed read hides the partial count.
        if (readFailed) return "Can't be read"
        val base = eventCountText(events)
        return when {
            unreadableLines == 1 -> "$base · 1 line can't be read"
            unreadableLines > 1 -> "$base · $unreadableLines lines can't be read"
            else -> base
        }
    }

    fun eventCountText(count: Int): String = when (count) {
        0 -> "No events"
        1 -> "1 event"
        else -> "$count events"
    }

    /**
     * The month and day use a fixed pattern with localized month names, while the time follows the
     * locale's short style.
     */
    fun lastEventText(at: Instant?, zone: ZoneId, locale: Locale): String {
        if (at == null) return "None yet"
        val date = at.atZone(zone)
        return DateTimeFormatter.ofPattern("MMM d", locale).format(date) +
            ", " + DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(date)
    }

    fun timeText(at: Instant, zone: ZoneId, locale: Locale): String =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).withLocale(locale).format(at.atZone(zone))

    /**
     * The when is exhaustive over DiagnosticsLevel, so a new level fails to compile until it gets
     * a word here.
     */
    private fun levelWord(level: DiagnosticsLevel): String = when (level) {
        DiagnosticsLevel.DEBUG -> "Debug"
        DiagnosticsLevel.INFO -> "Information"
        DiagnosticsLevel.WARN -> "Warning"
        DiagnosticsLevel.ERROR -> "Error"
    }

    /** One row's spoken summary, led by the level word. */
    fun rowLabel(event: DiagnosticsEvent, zone: ZoneId, locale: Locale): String =
        "${levelWord(event.level)}, ${timeText(event.timestamp, zone, locale)}, ${event.name}, ${event.message}, from ${event.source}"

    /**
     * Uses a fixed pattern and Locale.US, so copied and exported lines do not change with the
     * device language; z adds the zone's short name.
     */
    fun stamp(at: Instant, zone: ZoneId): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", Locale.US).withZone(zone).format(at)

    /**
     * Metadata is sorted by key so each line is repeatable. For example, {b=2, a=1} is appended as
     * " {a=1, b=2}"; empty metadata appends nothing.
     */
    fun eventLine(e: DiagnosticsEvent, zone: ZoneId): String {
        val meta = if (e.metadata.isEmpty()) "" else
            e.metadata.toSortedMap().entries.joinToString(", ", " {", "}") { "${it.key}=${it.value}" }
        return "${stamp(e.timestamp, zone)} ${e.level.wire} ${e.name} [${e.source}] - ${e.message}$meta"
    }

    /**
     * Keeps the first limit entries of the list, so callers must pass it newest first. A limit
     * above the size copies everything, and a negative limit makes take throw.
     */
    fun copyText(newestFirst: List<DiagnosticsEvent>, zone: ZoneId, limit: Int = COPY_LIMIT): String =
        newestFirst.take(limit).joinToString("\n") { eventLine(it, zone) }

    /**
     * The five fixed fields always come first, followed by one pair per metadata key in sorted
     * order.
     */
    fun detailFields(event: DiagnosticsEvent, zone: ZoneId): List<Pair<String, String>> = listOf(
        "Time" to stamp(event.timestamp, zone),
        "Level" to event.level.wire,
        "Name" to event.name,
        "Source" to event.source,
        "Message" to event.message,
    ) + event.metadata.toSortedMap().map { (key, value) -> key to value }

    const val ACTIONS_SECTION = "Actions"

    /**
     * Order decides the message: a failed read beats the filter, the filter beats unreadable
     * lines, and only then does the logging state pick the wording.
     */
    fun emptyText(loggingOn: Boolean, filtering: Boolean, readFailed: Boolean, unreadableLines: Int): String = when {
        readFailed -> LOG_UNREADABLE
        filtering -> "No events match the filter."
        unreadableLines > 0 -> "None of the loaded lines could be read. Clear the log to start a new one."
        loggingOn -> "No events yet."
        else -> "No events yet. Logging is off, so nothing is being recorded."
    }

    /**
     * Readable lines are the loaded lines minus the unreadable ones. With 800 total, 500 loaded, 3
     * unreadable, filtering on and 20 shown, the notes are "Showing the newest 497 of 800
     * events.", "20 of 497 events match." and "3 lines in the log couldn't be read."
     */
    fun shownNotes(shown: Int, loadedLines: Int, totalLines: Int, unreadable: Int, filtering: Boolean): List<String> {
        val notes = mutableListOf<String>()
        val readable = loadedLines - unreadable
        if (totalLines > loadedLines) notes.add("Showing the newest $readable of $totalLines events.")
        if (filtering) notes.add("$shown of $readable events match.")
        if (unreadable > 0) notes.add(
            if (unreadable == 1) "1 line in the log couldn't be read."
            else "$unreadable lines in the log couldn't be read.",
        )
        return notes
    }

    const val WRITE_FAILED = "The log couldn't be written, so recent events may be missing."
    const val SETTING_UNREADABLE =
        "The saved diagnostics setting couldn't be read, so logging is off. Turning it on again replaces it; the old file is kept."
    const val TEST_EVENT_NEEDS_LOGGING = "Turn logging on to write a test event."
    const val SAVE_FAILED = "Couldn't save this setting. It is unchanged. Try again."

    const val NO_METADATA = "None"
    const val SHARE_CHOOSER_TITLE = "Share diagnostics with"
    const val EXPORT_EMPTY = "There are no events to export."
    const val EXPORT_FAILED = "Couldn't make the export file. Nothing was shared. Try again."
    const val SHARE_FAILED = "Couldn't open the share sheet. Nothing was shared, and the file was removed."
    const val DETAIL_COPY = "Copy"
    const val DETAIL_CLOSE = "Close"
}
