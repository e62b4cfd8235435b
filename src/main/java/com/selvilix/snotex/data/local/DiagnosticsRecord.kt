/*
 * Serializable pair of a version number and an enabled flag.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable class DiagnosticsRecord(val version:Int,val enabled:Boolean)
