package com.selvilix.snotex.data.api

import kotlinx.serialization.Serializable

/** An error reply's body, e.g. `{"error":"station_not_found"}`. */
@Serializable
data class ErrorBodyDto(val error: String? = null)
