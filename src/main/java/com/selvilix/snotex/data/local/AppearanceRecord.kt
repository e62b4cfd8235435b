/*
 * Serializable form of the appearance choice, carrying a schema version number.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class AppearanceRecord(val version: Int, val appearance: String)
