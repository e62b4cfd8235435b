package com.selvilix.snotex.presentation

/** Pure, locale-free About text. */
object AboutContent {

    const val APP_NAME = "SnoTeX"

    /** Publisher line. */
    const val PUBLISHER = "Published by Example Publisher Inc."

    /**
     * Short product summary; keeps the NRCS/SNOTEL data framing explicit up front.
     */
    const val SUMMARY = "SnoTeX is a lightweight, offline-first snow data viewer for backcountry travel — snowmobiling, skiing, and snowboarding. " +
        "Snow data comes from USDA NRCS SNOTEL stations. " +
        "It is not an avalanche forecast; see Data Sources & Safety."

    /**
     * Joins version name and build code, e.g. "1.4.2" and 12 give "1.4.2 (build 12)".
     */
    fun versionLine(versionName: String, versionCode: Int): String =
        "$versionName (build $versionCode)"
}
