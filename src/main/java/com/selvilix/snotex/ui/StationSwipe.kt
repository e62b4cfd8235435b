package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.SwipeRevealRules

/**
 * Everything one swipeable station row needs. [revealed] and [onRevealedChange] make the open
 * row screen-owned, so opening a row elsewhere can close it.
 */
class StationSwipe(
    val label: String,
    val description: String,
    val revealed: Boolean,
    val onRevealedChange: (Boolean) -> Unit,
    val onRemove: () -> Unit,
    val visibleActionWindow: (suspend (Int) -> SwipeRevealRules.ActionWindow?)? = null,
)
