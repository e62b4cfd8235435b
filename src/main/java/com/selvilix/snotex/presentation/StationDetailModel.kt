/*
 * Holds the text, row lists, optional chart, empty-state reason and message for one station's
 * detail view, plus hourly history panels looked up by window.
 */
package com.selvilix.snotex.presentation

data class StationDetailModel(
    val name: String,
    val subtitle: String,
    val emptyReason: DetailEmptyReason?,
    val emptyMessage: String?,
    val latestRows: List<DetailRow>,
    val changeRows: List<DetailRow>,
    val chart: SnowHistoryChart?,
    val chartMessage: String?,
    val stationRows: List<DetailRow>,
    val hourly: List<HourlyHistoryPanel> = emptyList(),
) {
    /**
     * Returns the first panel with a matching window, so later duplicates are ignored; null when
     * none matches, as with the default empty list.
     */
    fun hourlyPanel(window: HistoryWindow): HourlyHistoryPanel? =
        hourly.firstOrNull { it.window == window }
}
