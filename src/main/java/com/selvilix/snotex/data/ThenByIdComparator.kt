package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry

/**
 * [base] decides the order; entries it ties fall back to a station-id sort so
 * the order is always total.
 */
internal class ThenByIdComparator(
    private val base: Comparator<StationEntry>,
) : Comparator<StationEntry> {
    override fun compare(o1: StationEntry, o2: StationEntry): Int {
        val byBase = base.compare(o1, o2)
        // Only a tie under base reaches the id comparison, so base's order is never overridden.
        if (byBase != 0) return byBase
        return compareValues(o1.station.id, o2.station.id)
    }
}
