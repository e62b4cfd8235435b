package com.selvilix.snotex.data

import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.util.AppLog
import java.io.IOException

/**
 * Adds a station to one of the user's custom groups.
 *
 * Adding a station to a group also saves it to tracked stations. Both the save and the group
 * update run under [SnowRepository]'s station lock, using the `*Locked` calls of each repository.
 */
class GroupStationAdder(
    private val snow: SnowRepository,
    private val groups: GroupsRepository,
) {
    /** Adds [station] to group [groupId], saving it to tracked stations first when not already saved. */
    suspend fun add(station: Station, groupId: String): AddToGroupResult = try {
        // The lock is held from the group check through the membership update, so other calls
        // taking it cannot change stations between the saved check and the add.
        snow.withStationLock {
            groups.loadIfNeeded()
            val current = groups.state.value
            // This return ends only the locked block; its value becomes the result of add.
            if (current.unreadable) return@withStationLock AddToGroupResult.GroupsUnavailable
            if (current.data.group(groupId) == null) return@withStationLock AddToGroupResult.GroupGone
            snow.loadIfNeededLocked()

            // Saved means some tracked entry already has this station's id.
            val savedAlready = snow.state.value.entries.any { it.station.id == station.id }
            if (savedAlready && current.data.isMember(groupId, PlaceType.STATION, station.id)) {
                return@withStationLock AddToGroupResult.AlreadyInGroup
            }

            // Save first, then put the station in the group.
            val wasAdded = if (savedAlready) {
                false
            } else {
                // An IOException here skips the inner catch and becomes SaveFailed, with no group
                // change made.
                snow.addLocked(station)
                true
            }

            try {
                val memberAdded = groups.setMemberLocked(
                    groupId = groupId,
                    type = PlaceType.STATION,
                    placeId = station.id,
                    member = true,
                )
                if (memberAdded) {
                    AddToGroupResult.Added(newlySaved = wasAdded)
                } else {
                    val latest = groups.state.value.data
                    // A station newly saved by this call but not grouped is classified by group
                    // state alone.
                    when {
                        latest.group(groupId) == null -> AddToGroupResult.GroupGone
                        latest.isMember(groupId, PlaceType.STATION, station.id) ->
                            AddToGroupResult.AlreadyInGroup
                        else -> AddToGroupResult.GroupsUnavailable
                    }
                }
            } catch (e: IOException) {
                // The save above stands; it is not undone.
                AppLog.e(TAG, "A station was saved but could not be put in its group", e)
                AddToGroupResult.SavedButNotGrouped
            }
        }
    } catch (e: IOException) {
        // Catches failures from loading and saving; group update failures are handled inside the
        // lock.
        AppLog.e(TAG, "Could not finish saving a station for a group", e)
        AddToGroupResult.SaveFailed
    }

    private companion object {
        const val TAG = "GroupStationAdder"
    }
}
