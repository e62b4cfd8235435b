@file:JvmName("DepthStatusKt")

package com.selvilix.snotex.domain

/**
 * Order matters: any latest depth wins, even over a later refresh failure.
 */
fun StationEntry.depthStatus(): DepthStatus = when {
    latest != null -> DepthStatus.Reported(latest)
    depthNotReported -> DepthStatus.NotReported
    lastRefreshFailure != null -> DepthStatus.Unavailable(lastRefreshFailure)
    else -> DepthStatus.NotLoaded
}
