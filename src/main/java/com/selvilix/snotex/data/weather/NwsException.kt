package com.selvilix.snotex.data.weather

import com.selvilix.snotex.domain.RefreshFailure

/**
 * A failed NWS request, as the [failure] to show. [invalidPoint] is set when NWS answered that it
 * has no forecast for the coordinates.
 */
class NwsException(
    val failure: RefreshFailure,
    message: String,
    cause: Throwable? = null,
    val invalidPoint: Boolean = false,
) : Exception(message, cause)
