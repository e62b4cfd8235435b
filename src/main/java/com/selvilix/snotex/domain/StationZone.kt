package com.selvilix.snotex.domain

import java.time.DateTimeException
import java.time.ZoneId

/**
 * Resolve [Station.timeZoneId] into a [ZoneId] safely. Returns null when the
 * id is null or blank, or when `ZoneId.of` rejects it.
 */
fun Station.zoneIdOrNull(): ZoneId? {
  val raw = timeZoneId
  if (raw.isNullOrBlank()) return null
  // ZoneRulesException extends DateTimeException, so unknown region ids also give null.
  return try {
    ZoneId.of(raw)
  } catch (e: DateTimeException) {
    null
  }
}
