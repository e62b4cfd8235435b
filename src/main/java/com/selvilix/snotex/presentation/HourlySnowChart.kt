package com.selvilix.snotex.presentation

/**
 * A chart of this station's surface snow depth by the hour, as distinct from the
 * daily history chart.
 *
 * # Slots and gaps
 *
 * [slots] holds every whole hour inside the window, ending at the newest
 * observation's hour, whether or not a reading exists for it. An hour with no
 * reading is carried as a null depth and drawn as a gap rather than joined
 * across.
 *
 * The Y axis reuses the daily chart's builder (`SnowHistoryChartBuilder.axisFor`).
 */
data class HourlySnowChart(
    val windowHours: Int,
    val slots: List<HourSlot>,
    val axis: DepthAxis,
    val ticks: List<HourTick>,
    /** `"Last N hours"`, or `"N hours to …"` when the newest reading is not recent. */
    val windowTitle: String,
    val rangeLabel: String,
    val readingCount: Int,
    val missingHours: Int,
    val missingNote: String?,
    /**
     * Hours that have nothing plotted and lie outside the downloaded range.
     *
     * These are counted apart from [missingHours]: an hour is only reported as
     * missing when it was downloaded and came back empty.
     */
    val uncoveredHours: Int = 0,
    val coverageNote: String? = null,
    val description: String,
)
