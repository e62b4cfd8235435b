package com.selvilix.snotex.presentation

// The 7-Day block as the screen renders it: the headline message, its notices and captions,
// and the compact per-day cards.
data class SevenDayBlock(
    val message: String?,
    val isWarning: Boolean,
    val savedNotice: String?,
    val note: String?,
    val zoneCaption: String?,
    val days: List<SevenDayDay>,
    val updatedText: String?,
    val downloadedText: String?,
    val link: ResortLink?
)
