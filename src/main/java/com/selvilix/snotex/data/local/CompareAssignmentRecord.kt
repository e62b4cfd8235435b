/*
 * Serializable pair of a kind string and an id string.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
internal class CompareAssignmentRecord(val kind: String, val id: String)
