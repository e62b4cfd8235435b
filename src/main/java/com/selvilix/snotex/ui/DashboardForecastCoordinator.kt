package com.selvilix.snotex.ui

import com.selvilix.snotex.data.ForecastRepository
import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.presentation.StationRowModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Refreshes forecasts for the visible points, debounced and with at most two
 * refreshes in flight.
 */
class DashboardForecastCoordinator(
    private val forecasts: ForecastRepository,
    private val scope: CoroutineScope,
) {
    private val permits = Semaphore(2)
    private val jobs = LinkedHashMap<String, Job>()
    private var current: Map<String, Coordinates> = emptyMap()

    fun visible(points: List<Coordinates>) {
        // Points with the same repository key share one refresh job.
        val next = points.associateBy { ForecastRepository.key(it) }
        current = next
        // Jobs for keys no longer visible are cancelled, even mid-request.
        jobs.keys.minus(next.keys).forEach { jobs.remove(it)?.cancel() }
        next.forEach { (key, point) ->
            if (jobs[key] == null) {
                jobs[key] = scope.launch {
                    // Waiting before taking a permit lets a point scrolled past quickly be
                    // cancelled without using a slot.
                    delay(300)
                    permits.acquire()
                    // finally returns the permit on failure or cancellation.
                    try { forecasts.refresh(point) } finally { permits.release() }
                }
            }
        }
    }

    /**
     * Relaunches the refresh for each currently visible point whose previous job has
     * completed, still limited by the two-request cap.
     */
    fun reconnected() {
        current.forEach { (key, point) ->
            val existing = jobs[key]
            // Pending or running jobs are left alone.
            if (existing?.isCompleted == true) {
                jobs.remove(key)
                jobs[key] = scope.launch {
                    delay(300)
                    permits.acquire()
                    try { forecasts.refresh(point) } finally { permits.release() }
                }
            }
        }
    }

    fun clear() {
        current = emptyMap()
        jobs.values.forEach { it.cancel() }
        jobs.clear()
    }
}

/**
 * The forecast points of the rows that overlap the viewport from [start] to [end].
 *
 * Points keep list order, and each coordinate appears once, at its first location.
 */
internal fun pointsInViewport(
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
