/*
 * Holds the Groups tab's loaded state and answers per-group queries by passing its private
 * entries, resorts, group data and clock to GroupsPresenter on every call.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.GroupsData
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.presentation.ChecklistRow
import com.selvilix.snotex.presentation.GroupResortRowModel
import com.selvilix.snotex.presentation.GroupRowModel
import com.selvilix.snotex.presentation.GroupsPresenter
import com.selvilix.snotex.presentation.ResortChecklistRow
import com.selvilix.snotex.presentation.StationRowModel

import java.time.Clock
import java.time.Instant

/**
 * Presentation state for the Groups tab, with per-group lookups.
 */
class GroupsUi(
    val hasLoaded: Boolean = false,
    val groupsUnreadable: Boolean = false,
    val resortsUnreadable: Boolean = false,
    val groups: List<GroupRowModel> = emptyList(),
    val message: String? = null,
    val asOf: Instant = Instant.EPOCH,
    private val entries: List<StationEntry> = emptyList(),
    private val resorts: List<Resort> = emptyList(),
    private val data: GroupsData = GroupsData(),
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Null when data.group finds no group for this id.
     */
    fun groupName(groupId: String): String? = data.group(groupId)?.name

    /**
     * Only this lookup passes the clock, and a null result from the presenter becomes an empty
     * list.
     */
    fun members(groupId: String): List<StationRowModel> =
        GroupsPresenter.members(groupId, entries, data, clock).orEmpty()

    /**
     * As with members, a null presenter result is turned into an empty list.
     */
    fun resortMembers(groupId: String): List<GroupResortRowModel> =
        GroupsPresenter.resortMembers(groupId, resorts, data).orEmpty()

    /**
     * Unlike the member lookups, this returns the presenter's list as is, with no null handling
     * here.
     */
    fun checklist(groupId: String): List<ChecklistRow> =
        GroupsPresenter.checklist(groupId, entries, data)

    fun resortChecklist(groupId: String): List<ResortChecklistRow> =
        GroupsPresenter.resortChecklist(groupId, resorts, data)
}
