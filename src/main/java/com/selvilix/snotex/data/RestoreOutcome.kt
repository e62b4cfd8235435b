package com.selvilix.snotex.data

/**
 * Outcome of restoring a resort.
 */
enum class RestoreOutcome {
    /** The requested resort was not yet saved and has been restored. */
    RESTORED,
    /** The requested resort was already saved; nothing to restore. */
    ALREADY_SAVED,
    /** The saved stations could not be read. */
    SAVED_STATIONS_UNREADABLE,
}
