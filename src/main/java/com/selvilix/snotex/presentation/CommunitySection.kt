package com.selvilix.snotex.presentation

/**
 * note defaults to null, so a section without a footnote can leave it out.
 */
data class CommunitySection(
    val title: String,
    val links: List<CommunityLink>,
    /** Optional footnote under the links. */
    val note: String? = null,
)
