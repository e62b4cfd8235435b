package com.selvilix.snotex.presentation

/**
 * The official report as an action, not a number: a hand-off to where the resort publishes its conditions.
 */
data class ResortReportModel(
    val headline: String,
    val detail: String,
    val report: ResortLink?,
    val website: ResortLink?,
    val phone: ResortPhone?,
)
