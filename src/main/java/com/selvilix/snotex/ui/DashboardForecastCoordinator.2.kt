package com.selvilix.snotex.ui

import com.selvilix.snotex.data.ForecastRepository
import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.presentation.StationRowModel

/**
 * The forecast points of the rows that overlap the viewport from [start] to [end].
 *
 * Points keep list order, and each coordinate appears once, at its first location.
 */
fun pointsInViewport(
    items: List<VisibleForecastItem>,
    start: Int,
    end: Int,
    rows: Map<String, StationRowModel>,
): List<Coordinates> {
    // Overlap is half-open: a row at offset 90 with size 10 ends at 100, so it is skipped when
    // start is 100.
    return items
        .asSequence()
        .filter { item ->
            item.offset < end && item.offset + item.size > start
        }
        .mapNotNull { item -> rows[item.key]?.forecastPoint }
        .distinctBy(ForecastRepository::key)
        .toList()
}
