package com.selvilix.snotex.presentation

/** Everything the detail panel's history section needs, pre-derived. */
data class HourlyHistoryPanel(
    val window: HistoryWindow,
    /** Chart for the window; null = render [message] instead. */
    val chart: HourlySnowChart?,
    /** Message text shown in place of or alongside the chart. */
    val message: String?,
    /** Whether [message] is a warning. */
    val isWarning: Boolean,
    /** Change rows appended under the chart. */
    val changeRows: List<DetailRow>,
)
