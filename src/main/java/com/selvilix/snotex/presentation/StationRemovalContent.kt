package com.selvilix.snotex.presentation

/**
 * User-facing text for removing a station from the Dashboard or a group and for undoing that removal.
 */
object StationRemovalContent {

    /**
     * Short labels shown on the action itself; the description functions below add the station
     * name.
     */
    const val dashboardActionLabel = "Remove"
    const val groupActionLabel = "Remove from group"
    const val UNDO = "Undo"

    fun dashboardActionDescription(name: String): String =
        "Remove $name from Dashboard"

    fun groupActionDescription(name: String): String =
        "Remove $name from group"

    fun removedFromDashboard(name: String): String = "Removed $name"

    fun removedFromGroup(name: String, group: String): String =
        "Removed $name from $group"

    /** Undo brought the station back; says which of its groups and Compare tile could not be restored. */
    fun undoPartial(name: String, groups: Boolean, compare: Boolean): String =
        when {
            // A true flag means that part was restored, so both true gives the plain message.
            groups && compare -> "$name is back."
            !groups && compare -> "$name is back, but its groups couldn't be restored."
            groups -> "$name is back, but its Compare tile couldn't be restored."
            else -> "$name is back, but its groups and Compare tile couldn't be restored."
        }

    fun undoGroupFailed(name: String, group: String): String =
        "Couldn't put $name back in $group."

    /** Undo failed partway through. */
    fun undoFailed(name: String): String =
        "Couldn't finish putting $name back. Reopen the app or try again when storage is available."

    /** Undo was not attempted because the saved stations could not be read. */
    fun undoUnreadable(name: String): String =
        "Couldn't put $name back because your saved stations can't be read. Nothing was changed."
}
