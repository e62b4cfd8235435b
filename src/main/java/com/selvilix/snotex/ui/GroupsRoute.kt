/*
 * Models the Groups tab's screens as route values; each is saved as a prefix-plus-id string that
 * decode reads back, and each is linked to the route a back step returns to, with List as the root
 * that has no parent.
 */
package com.selvilix.snotex.ui

/**
 * Navigation targets for the Groups tab.
 */
sealed interface GroupsRoute {
    data object List : GroupsRoute
    data class Group(val id: String) : GroupsRoute
    /**
     * fromList picks both the saved prefix and whether back goes to List or to the group.
     */
    data class Choose(val id: String, val fromList: Boolean) : GroupsRoute
    data class AddTo(val id: String) : GroupsRoute
    data class AddResortTo(val id: String) : GroupsRoute

    /** Encode the route as a string that [decode] reads back. */
    fun encode(): String = when (this) {
        List -> "list"
        is Group -> "group/$id"
        is Choose -> if (fromList) "choose-list/$id" else "choose/$id"
        is AddTo -> "add/$id"
        is AddResortTo -> "add-resort/$id"
    }

    /** The owned back-stack parent. `parent(List) == null`. */
    fun parent(): GroupsRoute? = when (this) {
        List -> null
        is Group -> List
        is Choose -> if (fromList) List else Group(id)
        is AddTo -> Group(id)
        is AddResortTo -> Group(id)
    }

    companion object {
        /**
         * Null, an unknown prefix or an empty id gives null, not a default route.
         */
        fun decode(saved: String?): GroupsRoute? {
            if (saved == null) return null
            // Everything after the first slash is the id, so "group/a/b" yields Group("a/b"),
            // while "group/" yields null.
            val id = saved.substringAfter('/', "")
            return when {
                saved == "list" -> List
                saved.startsWith("group/") && id.isNotEmpty() -> Group(id)
                saved.startsWith("choose/") && id.isNotEmpty() -> Choose(id, fromList = false)
                saved.startsWith("choose-list/") && id.isNotEmpty() -> Choose(id, fromList = true)
                saved.startsWith("add-resort/") && id.isNotEmpty() -> AddResortTo(id)
                saved.startsWith("add/") && id.isNotEmpty() -> AddTo(id)
                else -> null
            }
        }
    }
}
