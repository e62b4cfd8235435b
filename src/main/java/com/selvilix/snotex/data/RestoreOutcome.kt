package com.selvilix.snotex.data

/**
 * Outcome of restoring a removed station.
 */
enum class RestoreOutcome {
    /** The requested station was not yet saved and has been restored. */
    RESTORED,
    /** The requested station was already saved; nothing to restore. */
    ALREADY_SAVED,
    /** The saved stations could not be read. */
    SAVED_STATIONS_UNREADABLE,
}
