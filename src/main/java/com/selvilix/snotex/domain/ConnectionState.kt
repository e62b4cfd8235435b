package com.selvilix.snotex.domain

/** How the app currently reaches the service. */
enum class ConnectionState {
    /**
     * Unlike Connectivity, this separates a device link from service reachability.
     */
    ONLINE,

    OFFLINE,

    /** The device has a link but the service could not be reached. */
    SERVICE_UNREACHABLE,

    /** The device has a network but no internet has been verified yet. */
    NOT_VERIFIED,

    /** Connectivity could not be determined. */
    UNKNOWN,
}
