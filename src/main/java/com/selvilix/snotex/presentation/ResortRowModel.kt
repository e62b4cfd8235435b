package com.selvilix.snotex.presentation

/** One rendered Resorts row: the resort's name plus plain label/value lines, in display order. */
data class ResortRowModel(
    val resortId: String,
    val name: String,
    val lines: List<ResortLine>,
)
