package com.selvilix.snotex.domain

/**
 * What a request showed about reaching the source.
 */
enum class RequestProof {
    /**
     * Declaration order sets each ordinal; reordering changes ordinal-based comparisons.
     */
    NONE,

    REPLIED,

    UNREACHABLE,
}
