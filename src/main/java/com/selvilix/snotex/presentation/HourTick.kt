package com.selvilix.snotex.presentation

/** A labeled position on the chart's hour axis. */
data class HourTick(val index: Int, val label: String)
