/*
 * Serializable file shape: a schema version plus the saved resort records.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class SavedResortsRecord(
    val version: Int,
    val resorts: List<ResortRecord>,
)
