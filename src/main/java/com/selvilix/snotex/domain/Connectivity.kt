package com.selvilix.snotex.domain

/** The device's data connectivity, as classified from [NetworkFacts]. */
enum class Connectivity {
    /** Verified internet access. */
    ONLINE,

    /** No usable network at all. */
    OFFLINE,

    /** The device reports a network but no internet has been verified yet. */
    UNVERIFIED,

    /** Connectivity could not be determined. */
    UNKNOWN,
}
