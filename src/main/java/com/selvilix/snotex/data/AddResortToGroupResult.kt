package com.selvilix.snotex.data

/** Outcome of saving a resort and adding it to a group. */
sealed interface AddResortToGroupResult {
    data class Added(val newlySaved: Boolean) : AddResortToGroupResult
    data object AlreadyInGroup : AddResortToGroupResult
    data object SavedButNotGrouped : AddResortToGroupResult
    data object SaveFailed : AddResortToGroupResult
    data object GroupsUnavailable : AddResortToGroupResult
    data object GroupGone : AddResortToGroupResult
    /**
     * The only case AddToGroupResult lacks, so this type is a superset of it.
     */
    data object ResortsUnavailable : AddResortToGroupResult
}
