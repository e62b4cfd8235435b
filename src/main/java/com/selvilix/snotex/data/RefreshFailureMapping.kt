/*
 * Converts between domain refresh failures and exception kinds in both directions; several cases
 * collapse together, so a round trip need not return the starting value.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.data.api.SnowDataException
import com.selvilix.snotex.data.api.SnowDataException.Kind
import com.selvilix.snotex.domain.RefreshFailure

internal fun RefreshFailure.toKind(): Kind = when (this) {
    RefreshFailure.Network -> Kind.TRANSPORT
    RefreshFailure.Unreadable -> Kind.MALFORMED
    is RefreshFailure.Http -> if (status == 404) Kind.NOT_FOUND else Kind.SERVER
    RefreshFailure.Unexpected, RefreshFailure.SourceUnavailable -> Kind.SERVER
}

fun SnowDataException.toRefreshFailure(): RefreshFailure = when (kind) {
    Kind.TRANSPORT -> RefreshFailure.Network
    // All four kinds become Http carrying the exception's statusCode.
    Kind.BAD_REQUEST, Kind.NOT_FOUND, Kind.ROUTE_NOT_FOUND, Kind.SERVER ->
        RefreshFailure.Http(statusCode)
    Kind.MALFORMED -> RefreshFailure.Unreadable
}
