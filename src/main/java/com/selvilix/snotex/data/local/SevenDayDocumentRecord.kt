/*
 * Serializable record holding fetch and optional update times, an optional zone id, a first offset
 * in seconds, and its period records.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/**
 * The defaults let input that lacks updatedAt or timeZoneId still decode, with those fields set to
 * null.
 */
@Serializable
internal class SevenDayDocumentRecord(
    val fetchedAt: String,
    val updatedAt: String? = null,
    val timeZoneId: String? = null,
    val firstOffsetSeconds: Int,
    val periods: List<SevenDayPeriodRecord>,
)
