/*
 * Holds one reachability flag paired with one verification flag.
 */
package com.selvilix.snotex.domain

data class NetworkFacts(
  val canReachInternet: Boolean,
  val verified: Boolean,
)
