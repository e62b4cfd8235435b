package com.selvilix.snotex.data

import com.selvilix.snotex.domain.ConnectionState
import com.selvilix.snotex.domain.NetworkReach
import com.selvilix.snotex.domain.StationEntry

/**
 * The defaults describe the state before the first load: nothing loaded, no entries, not
 * refreshing, saved list readable.
 */
data class DashboardState(
    val hasLoaded: Boolean = false,
    val entries: List<StationEntry> = emptyList(),
    /** The current network reach. */
    val network: NetworkReach = NetworkReach(),
    val isRefreshing: Boolean = false,
    /**
     * The saved-station list could not be read.
     */
    val savedStationsUnreadable: Boolean = false,
) {
    /** The connection state of [network]. */
    val connection: ConnectionState get() = network.state

    /** Whether [network] counts as offline. */
    val isOffline: Boolean get() = network.isOffline
}
