package com.selvilix.snotex.presentation

/**
 * A report or website link; display is shown, url is opened.
 */
data class ResortLink(
    /** "Open Official Report" or "Website". */
    val title: String,
    /** What the user sees. */
    val display: String,
    /** The URL to open. */
    val url: String,
)
