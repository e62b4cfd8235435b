/*
 * Sorts station entries with the most recently fetched first, by passing o2 before o1 to
 * compareValues.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry

private class LastFetchedDescending : Comparator<StationEntry> {
    override fun compare(o1: StationEntry, o2: StationEntry): Int =
        compareValues(o2.lastFetchedAt, o1.lastFetchedAt)
}
