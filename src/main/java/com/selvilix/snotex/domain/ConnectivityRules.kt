package com.selvilix.snotex.domain

/**
 * Pure connectivity classification — no Android types. The app receives a derived
 * [NetworkFacts] summary and decides, from it, whether the device is online, offline,
 * or merely unverified.
 */
object ConnectivityRules {

    /**
     * Classify the data-connectivity surface from the device's own [facts]. Offline when there are
     * no facts or the device itself reports no network; unverified while the link is still being
     * validated; otherwise online.
     */
    fun classify(facts: NetworkFacts?): Connectivity = when {
        // A missing facts reading counts as offline, not unknown. This classifier never returns
        // UNKNOWN.
        facts == null -> Connectivity.OFFLINE
        // Checked before verified, so facts that are verified but cannot reach the internet still
        // classify as OFFLINE.
        !facts.canReachInternet -> Connectivity.OFFLINE
        !facts.verified -> Connectivity.UNVERIFIED
        else -> Connectivity.ONLINE
    }
}
