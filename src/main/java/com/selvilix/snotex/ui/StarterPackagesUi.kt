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

/** Whether an add is running; the screen shows Cancel and hides Back (from Settings) meanwhile. */
enum class StarterPackagesPhase { Idle, Running }

val StarterPackagesUi.phase: StarterPackagesPhase
    get() = if (isAdding) StarterPackagesPhase.Running else StarterPackagesPhase.Idle

val StarterPackagesUi.isRunning: Boolean get() = isAdding

/** True until the saved stations have been read. */
val StarterPackagesUi.checking: Boolean get() = !hasLoaded

val StarterPackagesUi.selectedCount: Int get() = rows.count { it.selected }
