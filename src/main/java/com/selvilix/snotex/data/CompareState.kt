package com.selvilix.snotex.data

import com.selvilix.snotex.domain.CompareSlots

/** Compare slots, whether they have loaded, and whether the stored value was unreadable. */
data class CompareState(
    val hasLoaded: Boolean = false,
    val slots: CompareSlots = CompareSlots(),
    val unreadable: Boolean = false,
)
