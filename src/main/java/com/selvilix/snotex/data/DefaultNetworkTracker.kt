package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Connectivity
import com.selvilix.snotex.domain.ConnectivityReport
import com.selvilix.snotex.domain.ConnectivityRules
import com.selvilix.snotex.domain.NetworkFacts

/**
 * Tracks which network carries traffic and reports its connectivity.
 *
 * @param report called with a [ConnectivityReport] on every change.
 */
class DefaultNetworkTracker(
    private val report: (ConnectivityReport) -> Unit,
) {
    // The network currently carrying traffic, or null when there is none.
    private var current: Any? = null

    /**
     * Sets [current] directly. A null network reports OFFLINE whatever [facts] holds; otherwise
     * missing facts report UNKNOWN.
     */
    fun begin(network: Any?, facts: NetworkFacts?) {
        // Checked before [current] is overwritten, since the check compares against the previous
        // network.
        val replacement = isReplacement(network)
        current = network
        report(ConnectivityReport(if (network == null) Connectivity.OFFLINE else classify(facts), replacement))
    }

    /**
     * The replacement check compares against the previous [current], so it is captured before [current]
     * is overwritten.
     */
    fun onAvailable(network: Any, facts: NetworkFacts?) {
        val replacement = isReplacement(network)
        current = network
        report(ConnectivityReport(classify(facts), replacement))
    }

    /**
     * Only the network we are already using is reported.
     */
    fun onCapabilitiesChanged(network: Any, facts: NetworkFacts) {
        // Changes on any other network are ignored and leave [current] as it is.
        if (network == current) report(ConnectivityReport(classify(facts)))
    }

    fun onLost(network: Any) {
        if (network != current) return // not the network carrying traffic
        // With [current] cleared, the next network seen does not count as a replacement.
        current = null
        report(ConnectivityReport(Connectivity.OFFLINE))
    }

    // A null handle is never a replacement, nor is the first network seen.
    private fun isReplacement(network: Any?): Boolean = network != null && current != null && network != current

    // Missing capabilities classify as UNKNOWN.
    private fun classify(facts: NetworkFacts?): Connectivity =
        if (facts == null) Connectivity.UNKNOWN else ConnectivityRules.classify(facts)
}
