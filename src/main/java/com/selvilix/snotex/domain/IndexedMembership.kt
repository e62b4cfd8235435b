/*
 * Pairs a GroupMembership with an Int index; equality compares both fields.
 */
package com.selvilix.snotex.domain

data class IndexedMembership(
  val index: Int,
  val membership: GroupMembership,
)
