/*
 * Serializable record pairing an integer version with a scope string.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class CatalogScopeRecord(val version: Int, val scope: String)
