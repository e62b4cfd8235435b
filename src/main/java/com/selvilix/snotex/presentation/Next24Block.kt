package com.selvilix.snotex.presentation

/**
 * Everything the resort section shows, as values.
 */
data class Next24Block(
    val hours: List<Next24Hour> = emptyList(),
    val message: String? = null,
    /** Whether [message] is a warning. */
    val warning: Boolean = false,
    val savedNotice: String? = null,
    val updated: String? = null,
    val downloaded: String? = null,
    val link: ResortLink? = null,
)
