package com.selvilix.snotex.presentation

/** One external community link — title, short description, and its URL. */
data class CommunityLink(
    val title: String,
    val description: String,
    val url: String,
)
