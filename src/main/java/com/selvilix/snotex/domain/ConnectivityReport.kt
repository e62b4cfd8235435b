package com.selvilix.snotex.domain

/** The latest connectivity-status reading. */
data class ConnectivityReport(
    val connectivity: Connectivity,
    val replaced: Boolean = false,
)
