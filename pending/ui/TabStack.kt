package com.selvilix.snotex.ui

/**
 * One independent navigation stack per tab: a base [Place] plus zero-or-more
 * [Overlay]s pushed on top.
 */
data class TabStack(
    val place: Place,
    val overlays: List<Overlay> = emptyList(),
)
