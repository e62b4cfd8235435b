package com.selvilix.snotex.presentation

/** Model for the station chooser sheet of one slot. */
data class ChooserModel(
    val slotNumber: Int,
    val currentName: String?,
    val rows: List<ChooserRow>,
)
