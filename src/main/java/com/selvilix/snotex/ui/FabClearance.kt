package com.selvilix.snotex.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf

private val LIST_MARGIN = 16.dp
private val BUTTON_MARGIN = 16.dp
/**
 * With these values a compact list gets 56 + 16 + 16 = 88dp of bottom padding whenever the button
 * measures 56dp or less. A wide list with a 56dp-wide button gets 16 + 56 + 16 = 88dp of end
 * padding.
 */
private val GAP = 16.dp

/**
 * Smallest height assumed for the floating button; floors the measured height.
 */
private val MIN_FAB_HEIGHT = 56.dp

/**
 * Bottom padding the station list needs so its last items are not hidden
 * behind the floating button. Zero on wide layouts.
 *
 * [buttonHeight] is the measured button height; it is never taken as less
 * than [MIN_FAB_HEIGHT].
 */
fun stationListBottomClearance(
    wide: Boolean,
    buttonHeight: Dp,
): Dp = if (wide) 0.dp else maxOf(buttonHeight, MIN_FAB_HEIGHT) + BUTTON_MARGIN + GAP

/**
 * End padding that keeps the list clear of the button on wide layouts. On
 * compact layouts only the normal list margin applies.
 */
fun listEndPadding(
    wide: Boolean,
    buttonWidth: Dp,
): Dp = if (wide) BUTTON_MARGIN + buttonWidth + GAP else LIST_MARGIN
