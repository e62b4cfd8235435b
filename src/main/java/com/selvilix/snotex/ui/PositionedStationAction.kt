package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.SwipeRevealRules

/** The swipe window and action layout for one station action. */
internal data class PositionedStationAction(val window: SwipeRevealRules.ActionWindow, val layout: SwipeRevealRules.ActionLayout)
