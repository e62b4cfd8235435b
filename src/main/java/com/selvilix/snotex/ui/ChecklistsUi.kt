/*
 * Immutable state of the checklist screen: load and readability flags, checklist models, reset
 * interval and an optional message.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.ChecklistResetInterval
import com.selvilix.snotex.presentation.ChecklistModel

class ChecklistsUi(
    val hasLoaded: Boolean = false,
    val unreadable: Boolean = false,
    val lists: List<ChecklistModel> = emptyList(),
    val resetInterval: ChecklistResetInterval = ChecklistResetInterval.DEFAULT,
    val message: String? = null,
)
