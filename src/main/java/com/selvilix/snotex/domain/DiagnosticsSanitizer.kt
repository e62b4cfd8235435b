package com.selvilix.snotex.domain

import java.time.Instant

/**
 * The one place that decides what free-form log text may leave the device. Pure and deterministic
 * so the privacy contract is unit-testable on its own: a message is stripped of anything that could
 * identify or locate a person, its length is capped, and the whole log event is reduced to a few
 * stable fields (level, short source token, event name, and an error class).
 *
 * A free-form message can still embed a URL, a file path, a station id or a number, so it is
 * scrubbed here before export.
 */
object DiagnosticsSanitizer {
    const val MAX_MESSAGE_CHARS: Int = 160
    const val MAX_SOURCE_CHARS: Int = 40
    private const val EMPTY_MESSAGE = "(no message)"
    private const val GENERIC_SOURCE = "app"

    /**
     * matches() must cover the whole tag, so an empty tag, one with spaces, or one over 40
     * characters fails and becomes "app"; e.g. "SyncWorker" is kept as is.
     */
    private val sourcePattern = Regex("[A-Za-z0-9._\\-]{1,$MAX_SOURCE_CHARS}")

    // Ordered most-specific first so e.g. a URL is not half-eaten by a later number rule.
    // Each rule is (pattern, replacement) and every rule is applied in order to the running string.
    private val scrubs: List<Pair<Regex, String>> = listOf(
        // URLs / URIs (any scheme://…).
        Regex("(?i)\\b[a-z][a-z0-9+.\\-]{1,15}://\\S+") to "[link]",
        // Email addresses.
        Regex("[\\w.+\\-]+@[\\w\\-]+(?:\\.[\\w\\-]+)+") to "[email]",
        // Authorization / bearer credentials and key-value secrets.
        Regex("(?i)\\bbearer\\s+\\S+") to "[secret]",
        Regex("(?i)\\b(?:token|api[_-]?key|key|secret|password|authorization)\\s*[:=]\\s*\\S+") to "[secret]",
        // Unix-style absolute file paths with at least two segments.
        Regex("(?<![\\w])(?:/[\\w.\\-@]+){2,}") to "[path]",
        // Station identifiers such as 41:VT:BTV or 41-VT-BTV — kept before numbers so the
        // whole token, not its parts, is redacted.
        Regex("\\b\\d{1,5}[:\\-][A-Za-z]{2}[:\\-][A-Za-z]{3,6}\\b") to "[station]",
        // Phone numbers: an optional +, then 10+ digits/spaces/punctuation starting and ending with a digit.
        Regex("\\+?\\d[\\d\\s().\\-]{8,}\\d") to "[number]",
        // Coordinates and long decimal numerics.
        Regex("-?\\d{1,3}\\.\\d{3,}") to "[number]",
        // 6+ digit integers. Short 1-5 digit runs survive so a diagnostic message stays meaningful.
        Regex("\\b\\d{6,}\\b") to "[number]",
        // Opaque long tokens/hashes/keys with no space — at least 24 alnum/underscore/dash chars.
        Regex("\\b[A-Za-z0-9_\\-]{24,}\\b") to "[token]",
    )

    /**
     * Sanitize free-form [raw] text for export: whitespace characters become spaces and other
     * control characters are dropped, then ordered [scrubs] redact identifying tokens, and the result
     * is trimmed, runs of spaces are collapsed, and it is capped at [MAX_MESSAGE_CHARS] with a
     * single-ellipsis overflow ("…"). An empty result reduces to [EMPTY_MESSAGE].
     */
    fun message(raw: String): String {
        // Treat the string as data: flatten newlines/control chars so a message cannot split rows.
        val flattened = buildString(raw.length) {
            for (char in raw) {
                when {
                    // Tabs and newlines are both whitespace and ISO control, so this check must
                    // come first: "a\nb" becomes "a b" rather than "ab".
                    char.isWhitespace() -> append(' ')
                    // Remaining control characters are removed without a space, so they cannot
                    // split or reorder exported rows.
                    char.isISOControl() -> Unit
                    else -> append(char)
                }
            }
        }

        // Each rule sees the previous rule's output, including earlier placeholders such as
        // "[link]", so a new rule must not match those placeholders.
        var working = flattened
        for ((pattern, replacement) in scrubs) {
            working = pattern.replace(working, replacement)
        }

        // Flattening and redaction can leave double or edge spaces; trimming first and then
        // collapsing yields single-spaced text.
        val trimmed = working.trim().replace(Regex(" {2,}"), " ")
        // An empty or all-control input ends here, so an exported message is never empty.
        if (trimmed.isEmpty()) return EMPTY_MESSAGE
        // With a 200-character result, the first 159 characters are kept (fewer if they end in
        // spaces) plus "…", so the output is at most 160 characters.
        if (trimmed.length <= MAX_MESSAGE_CHARS) return trimmed
        // Reserve one character for the ellipsis so the result never exceeds the cap.
        return trimmed.take(MAX_MESSAGE_CHARS - 1).trimEnd() + "…"
    }

    /**
     * The event's source-category token. A logger tag is kept verbatim when it is already short
     * and token-shaped; anything longer or unsafe falls back to [GENERIC_SOURCE] so raw tag text
     * never leaks through.
     */
    fun source(tag: String): String = if (sourcePattern.matches(tag)) tag else GENERIC_SOURCE

    /**
     * The error class name only (never a message, never a stack); a class name that is not
     * token-shaped becomes "Exception".
     */
    fun errorType(throwable: Throwable?): String? =
        throwable?.javaClass?.simpleName?.takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9_]{0,63}")) }
            ?: throwable?.let { "Exception" }

    /** Build the sanitized export event for a captured log line. */
    fun logEvent(
        at: Instant,
        level: DiagnosticsLevel,
        tag: String,
        message: String,
        errorType: String?,
    ): DiagnosticsEvent =
        DiagnosticsEvent(
            at,
            level,
            source(tag),
            DiagnosticsEventNames.LOG_ENTRY,
            message(message),
            errorType?.let { mapOf("error_type" to it) } ?: emptyMap(),
        )
}
