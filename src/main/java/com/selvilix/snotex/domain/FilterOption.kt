package com.selvilix.snotex.domain

/** A dashboard filter and its label. */
data class FilterOption(val filter: DashboardFilter, val label: String)
