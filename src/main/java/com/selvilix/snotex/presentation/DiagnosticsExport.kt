package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.DiagnosticsEvent
import java.time.Instant
import java.time.ZoneId

/**
 * Assembles the plain-text diagnostics report. Every event line is flattened to one line
 * and bounded to [MAX_LINE_CHARS], the optional app line to [MAX_APP_LINE_CHARS]; then the
 * NEWEST events that fit a UTF-8 byte budget are kept -- newest-first order is never
 * broken by truncation.
 */
object DiagnosticsExport {

    /** Header line every diagnostics text export begins with. */
    const val TITLE = "SnoTeX Diagnostics"

    /** Default UTF-8 byte budget of a whole report. */
    const val MAX_BYTES = 200_000

    /** Default cap on the events considered before the byte budget applies. */
    const val MAX_EVENTS = 500

    /** Per-event line cap, in characters. */
    const val MAX_LINE_CHARS = 1_000

    /** App-line cap, in characters. */
    const val MAX_APP_LINE_CHARS = 200

    /** MIME type of an exported report. */
    const val MIME_TYPE = "text/plain"

    /** The budgeted serializer. The header names the numbers -- "Events: 1 of 9" -- when
     *  not every event fits. When truncation happened, every event came from
     *  [newestFirst]'s front. */
    fun build(
        newestFirst: List<DiagnosticsEvent>,
        totalEvents: Int,
        appLine: String,
        createdAt: Instant,
        zone: ZoneId,
        maxEvents: Int = MAX_EVENTS,
        maxBytes: Int = MAX_BYTES,
    ): DiagnosticsReport {
        // totalEvents may be smaller than the list passed in. Taking the max keeps the header from
        // reporting fewer events than were actually handed over.
        val total = maxOf(totalEvents, newestFirst.size)
        // A negative maxEvents is treated as zero, which yields a header-only report.
        val lines = newestFirst.take(maxEvents.coerceAtLeast(0)).map {
            DiagnosticsContent.eventLine(it, zone).oneLine(MAX_LINE_CHARS)
        }
        val app = appLine.oneLine(MAX_APP_LINE_CHARS)
        val stamp = DiagnosticsContent.stamp(createdAt, zone)
        // prefix[k] = UTF-8 byte cost of the k newest lines plus their terminators, so
        // fitting-the-most-recent-events is one linear scan instead of a re-serialization
        // per candidate count.
        val prefix = IntArray(lines.size + 1)
        // The +1 is the '\n' written after each line, which is one UTF-8 byte.
        for (i in lines.indices) prefix[i + 1] = prefix[i] + lines[i].utf8Size() + 1
        var keep = lines.size
        // The header is measured again for each candidate because its "k of n" text changes length
        // with keep. If even the bare header is over maxBytes, keep stops at 0 and that header is
        // returned anyway.
        while (keep > 0 && header(total, app, stamp, keep).utf8Size() + prefix[keep] > maxBytes) {
            keep--
        }
        val text = buildString {
            append(header(total, app, stamp, keep))
            for (i in 0 until keep) append(lines[i]).append('\n')
        }
        return DiagnosticsReport(text = text, includedEvents = keep, totalEvents = total)
    }

    private fun header(total: Int, appLine: String, stamp: String, keep: Int): String {
        // For example, 3 of 9 events kept reads "Events: 3 of 9 (newest first)", while a complete
        // report of 9 reads "Events: 9 (newest first)".
        val counts = if (keep == total) "$keep" else "$keep of $total"
        return buildString {
            append(TITLE).append('\n')
            if (appLine.isNotBlank()) append("App: ").append(appLine).append('\n')
            append("Created: ").append(stamp).append('\n')
            append("Events: ").append(counts).append(" (newest first)").append("\n\n")
        }
    }

    /** Flattens the string to one plain line: every whitespace character becomes a single
     *  space, other control characters are dropped, and anything still past [maxChars]
     *  after that is cut and ends in `…`. */
    private fun String.oneLine(maxChars: Int): String {
        val flattened = buildString {
            for (c in this@oneLine) {
                when {
                    c.isWhitespace() -> append(' ')
                    // Tab, newline and the other whitespace controls were already turned into
                    // spaces by the branch above. Only the remaining controls reach this branch.
                    c.isISOControl() -> Unit
                    else -> append(c)
                }
            }
        }
        if (flattened.length <= maxChars) return flattened
        // Never strand a high surrogate as the final char of the survivor.
        val cut = if (maxChars - 1 > 0 && flattened[maxChars - 2].isHighSurrogate()) {
            maxChars - 2
        } else {
            maxChars - 1
        }
        return flattened.substring(0, cut) + "…"
    }

    private fun String.utf8Size(): Int =
        toByteArray(Charsets.UTF_8).size
}
