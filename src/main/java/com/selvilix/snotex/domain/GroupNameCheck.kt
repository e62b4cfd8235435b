package com.selvilix.snotex.domain

/** Outcome of validating a candidate group name. */
sealed interface GroupNameCheck {
    /** Accepted; [name] is the name to store. */
    data class Valid(val name: String) : GroupNameCheck

    /** The name is blank. */
    data object Blank : GroupNameCheck

    /** Another group already uses this name. */
    data object Duplicate : GroupNameCheck
}
