package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry

/** Compare two entries by station name, using [comparator]. */
internal class NameComparator(
    private val comparator: Comparator<in String>,
) : Comparator<StationEntry> {
    /**
     * Equal names return 0; ties are left to an outer comparator.
     */
    override fun compare(o1: StationEntry, o2: StationEntry) =
        comparator.compare(o1.station.name, o2.station.name)
}
