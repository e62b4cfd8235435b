package com.selvilix.snotex.domain

/**
 * Thrown for a station id that is not well-formed; [raw] holds the rejected input.
 */
class MalformedStationIdException(val raw: String) :
  IllegalArgumentException("Malformed station id")
