package com.selvilix.snotex.presentation

// One compact 7-Day card: its visible parts, the extra [details] and one spoken accessibility label.
data class SevenDayDay(
    val id: String,
    val heading: String,
    val parts: List<SevenDayPart>,
    val details: List<SevenDayDetail>,
    val spokenLabel: String
)
