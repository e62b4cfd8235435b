/*
 * Lists the selectable history windows, each with a label and optional hour count.
 */
package com.selvilix.snotex.presentation

/** One visible hourly-history window. */
enum class HistoryWindow(val label: String, val hours: Int?) {
    HOURS_24("24h", 24),
    HOURS_48("48h", 48),
    /**
     * Only this window leaves hours null.
     */
    DAYS_7("7d", null),
}
