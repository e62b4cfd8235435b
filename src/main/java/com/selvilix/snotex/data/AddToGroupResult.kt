package com.selvilix.snotex.data

/** Outcome of adding a resort to a group. */
sealed interface AddToGroupResult {
    data class Added(val newlySaved: Boolean) : AddToGroupResult
    data object AlreadyInGroup : AddToGroupResult
    /**
     * Unlike SaveFailed, the save step succeeded and only the grouping step did not.
     */
    data object SavedButNotGrouped : AddToGroupResult
    data object SaveFailed : AddToGroupResult
    data object GroupsUnavailable : AddToGroupResult
    data object GroupGone : AddToGroupResult
}
