package com.selvilix.snotex.data

/** What one pass over the chosen packages will do, computed up front. */
data class StarterSelectionPlan(
    /** Stations the save will add, in package order, without duplicates. */
    val toAdd: List<FeaturedStation>,
    /** Distinct chosen stations that were already saved. */
    val alreadySaved: Int,
    /** How many packages were chosen. */
    val packagesChosen: Int,
) {
    val isEmpty: Boolean get() = toAdd.isEmpty()

    companion object {
        /**
         * Turn the [chosenIds] packages into the exact stations to add, skipping
         * those already in [savedIds].
         */
        fun make(
            packages: List<FeaturedGroup>,
            chosenIds: Set<String>,
            savedIds: Set<String>,
        ): StarterSelectionPlan {
            val toAdd = mutableListOf<FeaturedStation>()
            val seen = HashSet<String>()
            val alreadySaved = HashSet<String>()
            var packagesChosen = 0
            for (group in packages) {
                // Order follows packages, not chosenIds; ids matching no package are ignored. E.g.
                // A{x,y}, B{y,z}, saved {z}: toAdd [x,y], alreadySaved 1, packagesChosen 2.
                if (group.id !in chosenIds) continue
                packagesChosen++
                for (station in group.stations) {
                    when {
                        // The saved check runs first, so a saved station never enters toAdd; the
                        // set counts it once across packages.
                        station.triplet in savedIds -> alreadySaved.add(station.triplet)
                        // add returns false for a repeat, so the first package listing a station
                        // fixes its position.
                        seen.add(station.triplet) -> toAdd.add(station)
                    }
                }
            }
            return StarterSelectionPlan(toAdd, alreadySaved.size, packagesChosen)
        }
    }
}
