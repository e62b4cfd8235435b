/*
 * Serializable on-disk record holding a schema version and the filter's string form.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
internal class DashboardFilterRecord(val version: Int, val filter: String)
