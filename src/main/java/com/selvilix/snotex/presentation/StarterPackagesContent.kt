package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.FeaturedGroup
import com.selvilix.snotex.data.StarterSelectionPlan

/**
 * The words on the starter package picker, kept as plain functions.
 */
object StarterPackagesContent {

    const val TITLE: String = "Starter Packages"

    /** The section heading for the station packages. */
    const val SECTION_TITLE: String = "SNOTEL Station Packages"

    /** What Settings says about the packages. */
    const val SETTINGS_EXPLANATION: String =
        "Starter Packages are ready-made sets of SNOTEL stations for different snow " +
            "regions. Choose one or more and tap Add to put their stations on your " +
            "Dashboard. Places you already have are not changed."

    /** Shown when the saved stations can't be read. */
    const val UNREADABLE_LINE: String =
        "Your saved stations couldn't be read, so nothing can be added right now."

    /**
     * Shown when packages can't be added because the saved stations can't be read.
     */
    const val SAVED_UNREADABLE: String =
        "Your saved stations couldn't be read, so packages can't be added right now. " +
            "Nothing has been changed. Adding a single station from Add stations " +
            "starts a new list and keeps the unreadable file aside."

    /** Shown when saving the stations fails. */
    const val SAVE_FAILED: String =
        "Couldn't save the stations. Nothing was changed."

    /**
     * The sentence that differs between the first launch and a visit from Settings.
     */
    fun introduction(fromSettings: Boolean): String =
        if (fromSettings) {
            "Choose any combination of packages to add to your Dashboard. Places " +
                "you already have are not affected."
        } else {
            "SnoTeX works best with a few places on your Dashboard. Pick the " +
                "areas you ride or ski and we'll add them. Each package adds " +
                "SNOTEL snow stations. Choose any combination."
        }

    /** The label for leaving without adding. */
    fun leaveLabel(fromSettings: Boolean): String = if (fromSettings) "Cancel" else "Skip"

    /** A package's size, as a station count. */
    fun summary(pack: FeaturedGroup): String = countOf(pack.stations.size)

    /**
     * The package's size, plus how many of its stations are already saved.
     */
    fun rowDetail(pack: FeaturedGroup, savedIds: Set<String>): String {
        // Matching is by triplet. A triplet listed twice in a package counts twice.
        val already = pack.stations.count { it.triplet in savedIds }
        val size = summary(pack)
        if (already == 0) return size
        // "5 stations · 3 on your Dashboard", or "5 stations · all on your Dashboard" once every
        // one is saved.
        return "$size · ${if (already == pack.stations.size) "all" else already} on your Dashboard"
    }

    /**
     * Describes what Add will do with the current selection.
     */
    fun selectionLine(plan: StarterSelectionPlan): String {
        // This is checked first so that an empty selection gets a prompt, whatever isEmpty reports
        // for it.
        if (plan.packagesChosen == 0) return "Choose one or more packages."
        if (plan.isEmpty) {
            return "Everything in the chosen packages is already on your Dashboard. " +
                "Nothing will be added."
        }
        // The count is only of stations to be written. "2 new stations will be added. 1 already on
        // your Dashboard is left as it is."
        if (plan.alreadySaved == 0) return "${newStations(plan.toAdd.size)} will be added."
        return "${newStations(plan.toAdd.size)} will be added. " +
            "${plan.alreadySaved} already on your Dashboard " +
            "${if (plan.alreadySaved == 1) "is left as it is" else "are left as they are"}."
    }

    /** Counts the stations to be written. */
    fun addLabel(plan: StarterSelectionPlan): String =
        if (plan.isEmpty) "Add" else "Add ${plan.toAdd.size}"

    /**
     * What came of the add, one line per thing that happened.
     */
    fun outcomeLines(outcome: Outcome): List<String> = buildList {
        // There is always a first line, even when nothing was added, so the result is never empty.
        add(
            if (outcome.added == 0) {
                "Nothing was added."
            } else {
                "Added ${countOf(outcome.added)} to your Dashboard."
            },
        )
        // Placeholders are counted in added as well, so this line explains part of the count above
        // rather than adding to it.
        if (outcome.placeholders > 0) {
            add(
                "The station list couldn't be downloaded, so " +
                    "${countOf(outcome.placeholders)} ${if (outcome.placeholders == 1) "was" else "were"} " +
                    "added by name only. Readings load when you're online; the rest of the details " +
                    "fill in the next time the station list downloads.",
            )
        }
        // Triplets are listed as stored, joined by commas, in the order given.
        if (outcome.notInCatalog.isNotEmpty()) {
            add(
                "${countOf(outcome.notInCatalog.size)} in these packages " +
                    "${if (outcome.notInCatalog.size == 1) "is" else "are"} no longer in the station " +
                    "list and ${if (outcome.notInCatalog.size == 1) "was" else "were"} not added: " +
                    outcome.notInCatalog.joinToString(", ") + ".",
            )
        }
    }

    /**
     * isPlain is true only when there are no placeholders and nothing is missing from the catalog,
     * whatever the added count.
     */
    data class Outcome(
        /** How many stations were added. */
        val added: Int,
        /** How many were stored as placeholders because the station list was unavailable. */
        val placeholders: Int,
        /** Triplets in the packages but not in the station list. */
        val notInCatalog: List<String>,
    ) {
        /** True when nothing beyond the added count needs reporting. */
        val isPlain: Boolean get() = placeholders == 0 && notInCatalog.isEmpty()
    }

    private fun newStations(count: Int): String = "$count new ${stationWord(count)}"

    private fun countOf(count: Int): String = "$count ${stationWord(count)}"

    /**
     * Only exactly 1 takes the singular, so zero reads "0 stations".
     */
    private fun stationWord(count: Int): String =
        if (count == 1) "station" else "stations"
}
