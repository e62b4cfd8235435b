package com.selvilix.snotex.presentation

/** The values the screen shows for a reading. Never invented: a missing reading is as-is. */
data class SlopeAngleModel(
    /** The headline angle, or a placeholder while there is no reading. */
    val angleText: String,

    /** The headline angle as a screen reader should say it. */
    val angleSpoken: String,

    val pitchText: String,

    val rollText: String,

    /** The live-status line. */
    val statusText: String,
)
