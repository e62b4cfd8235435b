package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.FreshnessTone

/** One rendered label/value line on the Resorts screen. */
data class ResortLine(
    val text: String,
    val tone: FreshnessTone = FreshnessTone.NORMAL,
)
