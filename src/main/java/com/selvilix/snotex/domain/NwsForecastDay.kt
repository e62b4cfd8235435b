package com.selvilix.snotex.domain

import java.time.LocalDate

/**
 * The seven-day forecast periods that belong to one calendar date.
 *
 * The overnight lead, daytime and night blocks are kept as separate fields alongside the full
 * list of periods.
 */
data class NwsForecastDay(
    val date: LocalDate,
    val periods: List<NwsSevenDayPeriod>,
    val overnightLead: NwsSevenDayPeriod?,
    val daytime: NwsSevenDayPeriod?,
    val night: NwsSevenDayPeriod?,
) {
    /** Periods with no daytime flag. */
    val unclassified: List<NwsSevenDayPeriod>
        get() = periods.filter { it.isDaytime == null }
}
