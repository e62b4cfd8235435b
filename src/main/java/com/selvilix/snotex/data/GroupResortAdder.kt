package com.selvilix.snotex.data

import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.util.AppLog
import java.io.IOException

/**
 * Adds a resort to one of the user's custom groups.
 *
 * Adding a resort to a group also saves it. Saving goes through [ResortsRepository] and grouping
 * through [GroupsRepository]; the two steps are separate calls to each repository.
 */
class GroupResortAdder(
    private val resorts: ResortsRepository,
    private val groups: GroupsRepository,
) {
    /**
     * Adds [resort] to group [groupId], saving it first when not already saved.
     */
    suspend fun add(resort: Resort, groupId: String): AddResortToGroupResult {
        groups.loadIfNeeded()
        val current = groups.state.value
        // Groups are checked before resorts load, so a missing or unreadable group ends the call
        // before anything is saved.
        if (current.unreadable) return AddResortToGroupResult.GroupsUnavailable
        if (current.data.group(groupId) == null) return AddResortToGroupResult.GroupGone
        resorts.loadIfNeeded()
        val loadedResorts = resorts.state.value
        if (loadedResorts.unreadable) return AddResortToGroupResult.ResortsUnavailable

        val savedAlready = loadedResorts.isSaved(resort.id)
        // A resort already in the group but not yet saved still goes on to be saved.
        if (savedAlready && current.data.isMember(groupId, PlaceType.RESORT, resort.id)) {
            return AddResortToGroupResult.AlreadyInGroup
        }

        val wasAdded = if (savedAlready) {
            false
        } else {
            try {
                when (resorts.add(resort)) {
                    ResortAdd.Added -> true
                    // Saved between the check above and this call, so it is not reported as newly
                    // saved.
                    ResortAdd.AlreadySaved -> false
                    ResortAdd.Unavailable -> return AddResortToGroupResult.ResortsUnavailable
                }
            } catch (e: IOException) {
                AppLog.e(TAG, "Could not save a resort to add it to a group", e)
                return AddResortToGroupResult.SaveFailed
            }
        }

        return try {
            val memberAdded = groups.setMember(groupId, PlaceType.RESORT, resort.id, true)
            if (memberAdded) {
                // This return leaves add directly; the when below runs only when setMember reports
                // false.
                return AddResortToGroupResult.Added(newlySaved = wasAdded)
            }

            val latestData = groups.state.value.data
            when {
                latestData.isMember(groupId, PlaceType.RESORT, resort.id) ->
                    AddResortToGroupResult.AlreadyInGroup
                // Otherwise a save made by this call is reported ahead of the other group checks,
                // since that save already stands.
                wasAdded -> AddResortToGroupResult.SavedButNotGrouped
                latestData.group(groupId) == null -> AddResortToGroupResult.GroupGone
                else -> AddResortToGroupResult.GroupsUnavailable
            }
        } catch (e: IOException) {
            // The resort is saved at this point either way, and the save is not undone.
            AppLog.e(TAG, "A resort was saved but could not be put in its group", e)
            AddResortToGroupResult.SavedButNotGrouped
        }
    }

    private companion object {
        const val TAG = "GroupResortAdder"
    }
}
