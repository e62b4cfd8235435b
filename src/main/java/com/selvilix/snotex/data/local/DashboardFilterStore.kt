/*
 * Converts a DashboardFilter to a versioned string record and back, and wires both conversions
 * into a RecordStore file. Saving always writes the current schema version. Loading throws on any
 * other version or on an unrecognised filter string.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.DashboardFilter
import java.io.File

private const val FILTER_SCHEMA_VERSION = 1

private const val ALL = "all"
private const val UNGROUPED = "ungrouped"
/**
 * A Group whose id is "abc" is written as "group:abc" and read back by stripping the prefix.
 */
private const val GROUP_PREFIX = "group:"
private const val TAG = "DashboardFilter"

private fun DashboardFilter.toWire(): String =
    when (this) {
        DashboardFilter.All -> ALL
        DashboardFilter.Ungrouped -> UNGROUPED
        is DashboardFilter.Group -> "$GROUP_PREFIX$id"
    }

private fun DashboardFilterRecord.toDomain(): DashboardFilter {
    // require throws IllegalArgumentException, so a record from any other schema version is
    // rejected before its filter string is examined.
    require(version == FILTER_SCHEMA_VERSION) { "Unsupported schema version" }
    return when {
        filter == ALL -> DashboardFilter.All
        filter == UNGROUPED -> DashboardFilter.Ungrouped
        // A Group filter needs a non-empty ID after the prefix.
        filter.startsWith(GROUP_PREFIX) && filter.length > GROUP_PREFIX.length ->
            DashboardFilter.Group(filter.removePrefix(GROUP_PREFIX))
        else -> throw IllegalArgumentException("Unknown Dashboard filter")
    }
}

/** Owns the on-disk shape of the remembered Dashboard filter; the domain never sees it. */
fun dashboardFilterStore(dir: File): DocumentStore<DashboardFilter> =
    RecordStore(
        file = File(dir, StoreFiles.DASHBOARD_FILTER),
        serializer = DashboardFilterRecord.serializer(),
        toDomain = { it.toDomain() },
        toRecord = { DashboardFilterRecord(FILTER_SCHEMA_VERSION, it.toWire()) },
    )
