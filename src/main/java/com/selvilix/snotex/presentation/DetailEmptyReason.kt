package com.selvilix.snotex.presentation

/**
 * Why the detail view has no data to show, as a closed enum rather than a
 * message string.
 */
enum class DetailEmptyReason {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinals.
     */
    LOADING,
    OFFLINE,
    SERVICE_UNREACHABLE,
    SERVER_ERROR,
    UNREADABLE,
    FAILED,
    SOURCE_UNAVAILABLE,
    NO_DEPTH_REPORTED,
}
