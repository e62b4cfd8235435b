package com.selvilix.snotex.domain

/**
 * Station with its distance in miles.
 */
data class NearbyStation(
  val station: Station,
  val miles: Double,
)
