package com.selvilix.snotex.ui

import com.selvilix.snotex.data.StarterSelectionPlan
import com.selvilix.snotex.presentation.StarterPackagesContent

/**
 * A single screen's working state for the starter packages browser. Defaults to a not-yet-loaded state;
 * [hasLoaded] turns true once loading settles.
 */
data class StarterPackagesUi(
    val hasLoaded: Boolean = false,
    val rows: List<StarterPackageRow> = emptyList(),
    val selectionLine: String = StarterPackagesContent.selectionLine(StarterSelectionPlan(emptyList(), 0, 0)),
    val addLabel: String = "Add",
    val canAdd: Boolean = false,
    val isAdding: Boolean = false,
    val savedUnreadable: Boolean = false,
    val outcome: List<String>? = null,
    val message: String? = null,
    val finished: Boolean = false,
)
