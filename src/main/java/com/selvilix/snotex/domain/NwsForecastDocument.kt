package com.selvilix.snotex.domain

import java.time.Instant

/**
 * The decoded shape of an hourly forecast document.
 */
data class NwsForecastDocument(
    val periods: List<NwsHourlyPeriod>,
    /** When the document was fetched, which is not the same as its issue time. */
    val fetchedAt: Instant,
    /** When the forecast itself was issued, if the document says. */
    val issuedAt: Instant?,
    val timeZoneId: String?,
)
