/*
 * Models a station's snow-depth state as four cases and maps a StationEntry onto exactly one of
 * them.
 */
package com.selvilix.snotex.domain

sealed interface DepthStatus {
    data class Reported(val depth: LatestDepth) : DepthStatus

    /** Depth is known not to be reported for the station. */
    data object NotReported : DepthStatus

    data class Unavailable(val failure: RefreshFailure) : DepthStatus

    data object NotLoaded : DepthStatus
}

/**
 * Branch order sets precedence: a present reading wins even when a refresh failure is also
 * recorded.
 */
fun StationEntry.depthStatus(): DepthStatus = when {
    latest != null -> DepthStatus.Reported(latest)
    depthNotReported -> DepthStatus.NotReported
    lastRefreshFailure != null -> DepthStatus.Unavailable(lastRefreshFailure)
    else -> DepthStatus.NotLoaded
}
