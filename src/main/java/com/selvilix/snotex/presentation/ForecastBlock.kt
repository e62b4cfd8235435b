package com.selvilix.snotex.presentation

/**
 * The presentable forecast section: its rows, the period note, the update time, an optional
 * staleness notice, an optional message (shown as a warning when [isWarning]), an optional
 * source link and an optional download time.
 */
data class ForecastBlock(
    val rows: List<DetailRow>,
    val periodNote: String?,
    val updatedText: String?,
    val staleNotice: String?,
    val message: String?,
    val isWarning: Boolean,
    val link: ResortLink?,
    val downloadedText: String? = null,
)
