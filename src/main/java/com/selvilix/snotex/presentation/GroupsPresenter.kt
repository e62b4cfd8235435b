package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.GroupsData
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.ResortInfo
import com.selvilix.snotex.domain.StationEntry
import java.time.Clock

/**
 * Presentation logic for the groups/collections library:
 * user-ordered rows with member counts, member lists reusing the favorites
 * row contract, and per-place checklists.
 * Members are **filtered by live membership**, so a station/resort
 * that is missing from the live catalog leaves no stale entries behind.
 */
object GroupsPresenter {

    /** Rows in exactly the stored order, with live counts (stations +
     * resorts both filtered by the live catalog id sets) and per-row
     * reorder flags. */
    fun groupRows(
        entries: List<StationEntry>,
        data: GroupsData,
    ): List<GroupRowModel> = groupRows(entries, emptyList(), data)

    /**
     * Callers of the two-argument overload pass no resorts, so every resort member is left out of
     * the counts.
     */
    fun groupRows(
        entries: List<StationEntry>,
        resorts: List<Resort>,
        data: GroupsData,
    ): List<GroupRowModel> {
        // Only ids found in the live catalog are counted, so stale member ids do not inflate the
        // counts.
        val liveStationIds = entries.mapTo(HashSet()) { it.station.id }
        val liveResortIds = resorts.mapTo(HashSet()) { it.id }
        // With one group, lastIndex is 0, so both reorder flags are false.
        val lastIndex = data.groups.lastIndex
        return data.groups.mapIndexed { index, group ->
            val stations = data.placeIdsIn(group.id, PlaceType.STATION)
                .count { it in liveStationIds }
            val resortCount = data.placeIdsIn(group.id, PlaceType.RESORT)
                .count { it in liveResortIds }
            GroupRowModel(
                id = group.id,
                name = group.name,
                memberCount = stations + resortCount,
                countText = countText(stations, resortCount),
                canMoveUp = index > 0,
                canMoveDown = index < lastIndex,
            )
        }
    }

    /**
     * Member rows for a collection, in the order of [entries], filtered to
     * places that are still in the live catalog. Null for a missing collection.
     */
    fun members(
        groupId: String,
        entries: List<StationEntry>,
        data: GroupsData,
        clock: Clock,
    ): List<StationRowModel>? {
        // A missing collection returns null, but an existing collection with no live members
        // returns an empty list.
        if (data.group(groupId) == null) return null
        val members = data.placeIdsIn(groupId, PlaceType.STATION).toSet()
        // Iterating the catalog keeps catalog order and drops member ids with no live entry.
        return entries
            .filter { it.station.id in members }
            .map { StationPresenter.row(it, clock) }
    }

    /**
     * Every known station checked against the collection.
     */
    fun checklist(
        groupId: String,
        entries: List<StationEntry>,
        data: GroupsData,
    ): List<ChecklistRow> = entries.map { entry ->
        ChecklistRow(
            stationId = entry.station.id,
            name = entry.station.name,
            state = entry.station.state,
            isMember = data.isMember(groupId, PlaceType.STATION, entry.station.id),
        )
    }

    // ── Resorts ──────────────────────────────────────────────────────────

    /**
     * Member rows for a collection's resort segment, in the order of
     * [resorts], filtered to resorts still in the live catalog; null for a
     * missing collection.
     */
    fun resortMembers(
        groupId: String,
        resorts: List<Resort>,
        data: GroupsData,
    ): List<GroupResortRowModel>? {
        if (data.group(groupId) == null) return null
        val members = data.placeIdsIn(groupId, PlaceType.RESORT).toSet()
        return resorts
            .filter { it.id in members }
            .map { GroupResortRowModel(it.id, it.name, ResortInfo.locationText(it)) }
    }

    /** Every known resort checked against the collection. */
    fun resortChecklist(
        groupId: String,
        resorts: List<Resort>,
        data: GroupsData,
    ): List<ResortChecklistRow> = resorts.map { resort ->
        ResortChecklistRow(
            resortId = resort.id,
            name = resort.name,
            location = ResortInfo.locationText(resort),
            isMember = data.isMember(groupId, PlaceType.RESORT, resort.id),
        )
    }

    /** "No stations" / "1 station" / "N stations". */
    internal fun countText(count: Int): String = when (count) {
        0 -> "No stations"
        1 -> "1 station"
        else -> "$count stations"
    }

    /** Stations-only wording when resorts is 0; the combined
     * "N stations • M resorts" form when both are members. */
    internal fun countText(stations: Int, resorts: Int): String {
        // With no resorts, zero stations still reads "No stations".
        if (resorts == 0) return countText(stations)
        val segments = buildList {
            // A zero station count is left out, so 0 stations and 3 resorts reads "3 resorts", not
            // "No stations • 3 resorts".
            if (stations != 0) add(countText(stations))
            add(if (resorts == 1) "1 resort" else "$resorts resorts")
        }
        // For example, 2 stations and 1 resort gives "2 stations • 1 resort".
        return segments.joinToString(" \u2022 ")
    }
}
